/*
 * Persists one SIM's identity and coverage snapshot in the sdk_sim table through ORMLite and
 * exposes it as SimCoverageInfo. Calling an instance with another SimCoverageInfo copies that
 * object's ids, operator data, creation time and coverage onto it, then returns the same instance
 * ready to save. Afterwards the narrower update methods change the coverage, carrier name or
 * subscription id in place. Coverage is held as integer ids and turned back into CoverageType on
 * every read. Opt-in comes from the SDK's default config rather than from a column.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.model

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.CoverageType
import com.zalrobex.weplansdk.SimCoverageInfo
import com.zalrobex.weplansdk.SdkConfig
import com.zalrobex.weplansdk.SubscriptionCoverageInfo
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "sdk_sim")
internal class SdkSim: SimCoverageInfo, (SimCoverageInfo) -> SdkSim {

    object Field {
        const val ID = "_id"
        const val ID_WEPLAN_ACCOUNT = "id_weplan_account"
        const val ID_RELATION_LINE_PLAN = "id_relation_line_plan"
        const val ID_RELATION_WEPLAN_DEVICE = "id_relation_weplan_device"
        const val CREATION_TIMESTAMP = "creation_timestamp"
        const val MCC = "mcc"
        const val MNC = "mnc"
        const val COUNTRY_ISO = "country_iso"
        const val CARRIER_NAME = "carrier_name"
        const val DISPLAY_NAME = "display_name"
        const val ICC_ID = "icc_id"
        const val SUBSCRIBER_ID = "subscriber_id"
        const val SUBSCRIPTION_ID = "subscription_id"
        const val NETWORK_COVERAGE = "network_coverage"
        const val CELL_COVERAGE = "cell_coverage"
    }

    @DatabaseField(columnName = Field.ID, allowGeneratedIdInsert = true, generatedId = true)
    var id: Int = 0

    @DatabaseField(columnName = Field.ID_WEPLAN_ACCOUNT)
    override var weplanAccountId: Int = 0; private set

    @DatabaseField(columnName = Field.ID_RELATION_LINE_PLAN)
    override var relationLinePlanId: Int = 0; private set

    @DatabaseField(columnName = Field.ID_RELATION_WEPLAN_DEVICE)
    override var relationWeplanDeviceId: Int = 0; private set

    @DatabaseField(columnName = Field.CREATION_TIMESTAMP)
    private var creationTimestamp: Long = 0

    @DatabaseField(columnName = Field.MCC)
    override var mcc: Int = 0; private set

    @DatabaseField(columnName = Field.MNC)
    override var mnc: Int = 0; private set

    @DatabaseField(columnName = Field.COUNTRY_ISO)
    override var countryIso: String = ""; private set

    @DatabaseField(columnName = Field.CARRIER_NAME)
    override var carrierName: String = ""; private set

    @DatabaseField(columnName = Field.DISPLAY_NAME)
    override var displayName: String = ""; private set

    @DatabaseField(columnName = Field.ICC_ID)
    override var iccId: String = ""; private set

    @DatabaseField(columnName = Field.SUBSCRIBER_ID)
    private var subscriberId: String = ""

    /**
     * Starts at -1 until it is copied from a source SIM or set by updateSubscriptionId.
     */
    @DatabaseField(columnName = Field.SUBSCRIPTION_ID)
    override var subscriptionId: Int = -1; private set

    /**
     * Stores CoverageType.id; both coverage columns start at the id of COVERAGE_UNKNOWN until a
     * source or an update fills them.
     */
    @DatabaseField(columnName = Field.NETWORK_COVERAGE)
    private var networkCoverageId: Int = CoverageType.COVERAGE_UNKNOWN.id

    @DatabaseField(columnName = Field.CELL_COVERAGE)
    private var cellCoverageId: Int = CoverageType.COVERAGE_UNKNOWN.id

    override val creationDate: WeplanDate get() = WeplanDate(creationTimestamp)

    /**
     * Not stored per SIM: it is read from SdkConfig.Default on each access, so it follows the
     * current global setting.
     */
    override val isOptIn: Boolean
        get() = SdkConfig.Default.isOptIn

    /**
     * Both validity checks delegate to SimCoverageInfo's default implementations.
     */
    override val isValid: Boolean get() = super.isValid
    override val isValidOptIn: Boolean get() = super.isValidOptIn

    /**
     * Converted from the stored id on every read; no CoverageType object is kept.
     */
    override val networkCoverage: CoverageType get() = CoverageType.fromId(networkCoverageId)

    override val cellCoverage: CoverageType get() = CoverageType.fromId(cellCoverageId)

    override val simId: String get() = super.simId

    /**
     * Copies field by field, turning coverage into ids. The row id is left untouched, so a row
     * that was loaded keeps its identity.
     */
    override fun invoke(sim: SimCoverageInfo): SdkSim {
        this.weplanAccountId = sim.weplanAccountId
        this.relationLinePlanId = sim.relationLinePlanId
        this.relationWeplanDeviceId = sim.relationWeplanDeviceId
        this.creationTimestamp = sim.creationDate.millis
        this.mcc = sim.mcc
        this.mnc = sim.mnc
        this.countryIso = sim.countryIso
        this.carrierName = sim.carrierName
        this.displayName = sim.displayName
        this.iccId = sim.iccId
        this.subscriptionId = sim.subscriptionId
        this.networkCoverageId = sim.networkCoverage.id
        this.cellCoverageId = sim.cellCoverage.id

        return this
    }

    /**
     * Changes only the two coverage ids; the identity and operator fields stay as they were.
     */
    fun updateSubscriptionCoverageInfo(subscriptionCoverage: SubscriptionCoverageInfo) {
        this.networkCoverageId = subscriptionCoverage.networkCoverage.id
        this.cellCoverageId = subscriptionCoverage.cellCoverage.id
    }

    fun updateCarrierName(carrierName: String) {
        this.carrierName = carrierName
    }

    fun updateSubscriptionId(subscriptionId: Int) {
        this.subscriptionId = subscriptionId
    }
}
