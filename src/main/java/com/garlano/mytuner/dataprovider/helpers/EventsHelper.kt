package com.garlano.mytuner.dataprovider.helpers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * The app's own broadcasts (actions such as com.garlano.mytuner.events.USER_SELECTED_UPDATE): sent
 * to this package only, and received by receivers that are not exported.
 */
object EventsHelper {

    fun registerReceiver(context: Context, receiver: BroadcastReceiver, vararg actions: String) {
        val filter = IntentFilter().apply { actions.forEach(::addAction) }
        // Android 13 added the export flag. Not exported means other apps cannot deliver
        // broadcasts to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    fun unregisterReceiver(context: Context, receiver: BroadcastReceiver) {
        context.unregisterReceiver(receiver)
    }

    fun sendEvent(context: Context, action: String) {
        // setPackage limits delivery to this app's own receivers.
        context.sendBroadcast(Intent(action).setPackage(context.packageName))
    }
}
