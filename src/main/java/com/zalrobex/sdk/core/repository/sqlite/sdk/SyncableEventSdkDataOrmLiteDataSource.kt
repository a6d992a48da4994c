/*
 * Stores one snapshot per save call as a new syncable entity created by the supplied factory.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk

import android.content.Context
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.SyncableEntity
import com.zalrobex.weplansdk.EventDataSource
import com.zalrobex.weplansdk.SdkSubscription
import com.zalrobex.weplansdk.Snapshot

internal abstract class SyncableEventSdkDataOrmLiteDataSource<
        RAW: SyncableEntity<SNAPSHOT>, SNAPSHOT: Snapshot>(
    context: Context,
    private val modelFactory: () -> RAW,
): SyncableSdkDataOrmLiteDataSource<RAW, SNAPSHOT>(context, modelFactory.invoke().javaClass), EventDataSource<RAW, SNAPSHOT> {

    override fun save(snapshot: SNAPSHOT, sdkSubscription: SdkSubscription) {
        // Common info (subscription id and snapshot) is set before the custom data, and the filled
        // entity then goes to saveRaw.
        modelFactory.invoke().apply {
            setCommonInfo(sdkSubscription.subscriptionId, snapshot)
            setCustomData(snapshot)
        }.also(::saveRaw)
    }

}
