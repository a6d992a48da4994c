/*
 * Persists SIM subscription records in the user database. New records are built by adapting a
 * phone subscription and account extra data through SimParsed into an SdkSim, then written with
 * saveRaw. Updates change the passed SdkSim in place and then write the whole object back. Reads
 * return every stored row.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.datasource

import android.content.Context
import com.zalrobex.sdk.core.repository.sqlite.user.UserOrmLiteBasicDataSource
import com.zalrobex.sdk.core.repository.sqlite.user.model.SdkSim
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.utils.logger.Logger.Log
import com.zalrobex.weplansdk.AccountExtraData
import com.zalrobex.weplansdk.CoverageType
import com.zalrobex.weplansdk.PhoneSimSubscription
import com.zalrobex.weplansdk.SdkSimDataSource
import com.zalrobex.weplansdk.SimCoverageInfo
import com.zalrobex.weplansdk.SimInfo
import com.zalrobex.weplansdk.SubscriptionCoverageInfo

class SqlSdkSimDataSource(context: Context) : UserOrmLiteBasicDataSource<SdkSim>(context, SdkSim::class.java), SdkSimDataSource<SdkSim> {

    /**
     * Order matters: the coverage info is applied to sim before saveRaw, so the written object
     * carries it.
     */
    override fun updateSubscriptionCoverage(sim: SdkSim, subscriptionCoverageInfo: SubscriptionCoverageInfo) {
        Log.info("Subscription Coverage is being updated")
        sim.updateSubscriptionCoverageInfo(subscriptionCoverageInfo)
        saveRaw(sim)
    }

    /**
     * Same pattern as the coverage update: change the subscription id on sim first, then write the
     * whole object.
     */
    override fun updateSubscriptionId(sim: SdkSim, subscriptionId: Int) {
        Log.info("SdkSimSubscription is being updated")
        sim.updateSubscriptionId(subscriptionId)
        saveRaw(sim)
    }

    /**
     * SimParsed supplies SIM, account and coverage data in one object for building the SdkSim, and
     * the result is written immediately.
     */
    override fun create(phoneSimSubscription: PhoneSimSubscription, accountExtraData: AccountExtraData) {
        SdkSim()(SimParsed(phoneSimSubscription, accountExtraData))
            .apply { saveRaw(this) }
    }

    /**
     * Returns every SdkSim row unfiltered; any exception is logged and turned into an empty list,
     * so a failure looks the same as an empty table.
     */
    override fun getSimSubscriptionList(): List<SdkSim> {
        return try {
            dao.queryBuilder().query()
        } catch (e: Exception) {
            Log.error(e, "Error getting SdkSim list")
            emptyList()
        }
    }

    /**
     * Read-only adapter that forwards SIM fields to the subscription and account fields to the
     * extra data on each access, without copying them.
     */
    class SimParsed(
        private val simSubscription: PhoneSimSubscription,
        private val accountExtraData: AccountExtraData
    ) : SimInfo, AccountExtraData, SimCoverageInfo {

        override val iccId: String
            get() = simSubscription.iccId
        override val displayName: String
            get() = simSubscription.displayName
        override val carrierName: String
            get() = simSubscription.carrierName
        override val countryIso: String
            get() = simSubscription.countryIso
        /**
         * Both coverage types always report COVERAGE_UNKNOWN here, whatever the subscription
         * holds.
         */
        override val networkCoverage: CoverageType
            get() = CoverageType.COVERAGE_UNKNOWN
        override val cellCoverage: CoverageType
            get() = CoverageType.COVERAGE_UNKNOWN
        override val simId: String
            get() = simSubscription.simId
        override val subscriptionId: Int
            get() = simSubscription.subscriptionId
        override val mcc: Int
            get() = simSubscription.mcc
        override val mnc: Int
            get() = simSubscription.mnc

        override fun isValid(): Boolean {
            return accountExtraData.isValid()
        }
        override fun isOptIn(): Boolean {
            return accountExtraData.isOptIn()
        }
        override fun isValidOptIn(): Boolean {
            return accountExtraData.isValidOptIn()
        }
        override val relationLinePlanId: Int
            get() = accountExtraData.relationLinePlanId
        override val creationDate: WeplanDate
            get() = accountExtraData.creationDate
        override val weplanAccountId: Int
            get() = accountExtraData.weplanAccountId
        override val relationWeplanDeviceId: Int
            get() = accountExtraData.relationWeplanDeviceId
    }

}
