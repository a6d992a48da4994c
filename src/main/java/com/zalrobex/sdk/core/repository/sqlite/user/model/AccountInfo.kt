/*
 * Persists the SDK account in the account_info table through ORMLite: credentials, creation time,
 * an opt-in flag and three remote ids. Calling an instance as a function sets either the
 * credentials and creation time, or only the creation time, and returns the same object.
 * updateCredentials, updateAccountInfo and updateExtra then overwrite parts of it in place from
 * other sources before it is saved again.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.model

import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.AccountExtraData
import com.zalrobex.weplansdk.AccountInfoData
import com.zalrobex.weplansdk.Credentials
import com.zalrobex.weplansdk.SdkAccount
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "account_info")
internal class AccountInfo: Credentials, AccountExtraData, AccountInfoData,
(String, String, WeplanDate) -> AccountInfo, (WeplanDate) -> AccountInfo {

    object Field {
        const val ID = "_id"
        const val USERNAME = "username"
        const val PASSWORD = "password"
        const val CREATION_TIMESTAMP = "creation_timestamp"
        const val OPT_IN = "opt_in"
        const val ID_WEPLAN_ACCOUNT = "id_weplan_account"
        const val ID_RELATION_LINE_PLAN = "id_relation_line_plan"
        const val ID_RELATION_WEPLAN_DEVICE = "id_relation_weplan_device"
    }

    @DatabaseField(columnName = Field.ID, allowGeneratedIdInsert = true, generatedId = true)
    var id: Int = 0

    @DatabaseField(columnName = Field.USERNAME)
    override var username: String? = null; private set

    @DatabaseField(columnName = Field.PASSWORD)
    override var password: String? = null; private set

    @DatabaseField(columnName = Field.CREATION_TIMESTAMP)
    private var creationTimestamp: Long = 0

    /**
     * Defaults to true, so a row never touched by updateAccountInfo or updateExtra reads as opted
     * in.
     */
    @DatabaseField(columnName = Field.OPT_IN)
    private var optIn: Boolean = true

    @DatabaseField(columnName = Field.ID_WEPLAN_ACCOUNT)
    override var weplanAccountId: Int = 0; private set

    @DatabaseField(columnName = Field.ID_RELATION_LINE_PLAN)
    override var relationLinePlanId: Int = 0; private set

    @DatabaseField(columnName = Field.ID_RELATION_WEPLAN_DEVICE)
    override var relationWeplanDeviceId: Int = 0; private set

    /**
     * Rebuilt from the stored epoch millis on each read; this is 0 until one of the invoke
     * overloads sets it.
     */
    override val creationDate: WeplanDate get() = WeplanDate(creationTimestamp)

    override val isOptIn: Boolean get() = this.optIn

    /**
     * Delegates to the default implementation declared in AccountInfoData.
     */
    override fun hasValidWeplanAccount(): Boolean = super<AccountInfoData>.hasValidWeplanAccount()

    override fun invoke(username: String, password: String, creationDate: WeplanDate): AccountInfo {
        this.username = username
        this.password = password
        this.creationTimestamp = creationDate.millis
        return this
    }

    override fun invoke(date: WeplanDate): AccountInfo {
        this.creationTimestamp = date.millis
        return this
    }

    fun updateCredentials(accountInfo: Credentials) {
        this.username = accountInfo.username
        this.password = accountInfo.password
    }

    /**
     * Only the first active subscription supplies the relation ids. With an empty list those ids
     * keep their earlier values, while opt-in and the account id are still replaced.
     */
    fun updateAccountInfo(sdkAccount: SdkAccount) {
        this.optIn = sdkAccount.isOptIn
        this.weplanAccountId = sdkAccount.weplanAccountId

        sdkAccount.activeSdkSubscriptionList.firstOrNull()?.let {
            this.relationLinePlanId = it.relationLinePlanId
            this.relationWeplanDeviceId = it.relationWeplanDeviceId
        }
    }

    /**
     * Unlike updateAccountInfo, this overwrites all four values unconditionally with whatever the
     * source holds.
     */
    fun updateExtra(accountExtra: AccountExtraData) {
        this.weplanAccountId = accountExtra.weplanAccountId
        this.relationLinePlanId = accountExtra.relationLinePlanId
        this.relationWeplanDeviceId = accountExtra.relationWeplanDeviceId
        this.optIn = accountExtra.isOptIn
    }
}
