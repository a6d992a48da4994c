/*
 * Maps each rule's trigger type to a receiver type and keeps one BroadcastReceiver per receiver
 * type in receiverStore. Registration and unregistration follow that store. Both public methods
 * lock on receiverStore, so the store lookup, store update and Context call happen as one step for
 * a given receiver type. Receivers are registered on the application context, and the export flag
 * is chosen by API level and receiver class.
 */
package com.welnevo

import android.content.BroadcastReceiver
import android.content.Context
import com.welnevo.sdk.data.receiver.DataCollectorReceiver

/**
 * Used to handle dynamically registered [BroadcastReceiver] objects.
 *
 * Registering/Unregistering takes place with calls on the Context object.
 * These happen as soon as we receive a Trigger through [registerTrigger] and
 * they last as long as we do not receive the [unregisterTrigger].
 */
internal class ReceiverRegistry(
    private val context: Context,
    private val receiverFactory: ReceiverFactory,
    private val receiverStore: ReceiverStore,
    private val triggerMapper: TriggerMapper,
    private val extraReceivers: List<ReceiverEntry>,
    private val apiLevelChecker: ClientPolicy
) {

    /**
     * Pairs a receiver with its flags.
     */
    class ReceiverEntry(
        val receiver: BroadcastReceiver,
        val flags: Int
    )

    /**
     * A trigger type with no mapped receiver type does nothing. Because the lookup and the add
     * share one lock, two rules that map to the same receiver type produce a single registration,
     * and the second call only logs.
     */
    fun registerTrigger(rule: AbstractRule) {
        synchronized(receiverStore) {
            val triggerType = rule.triggerType()
            val receiverType = triggerMapper.receiverTypeFor(triggerType)
            Logger.debug("ReceiverRegistry", "Try to register $receiverType for trigger type $triggerType")

            // Inside run, this is the non-null receiver type and is used as the store key.
            receiverType?.run {
                val existingReceiver = receiverStore.getReceiver(this)
                val alreadyRegisteredReceiver = existingReceiver != null
                // The factory is asked for a receiver only when the store has none for this type.
                val receiver = existingReceiver ?: receiverFactory.createReceiver(this)
                if (!alreadyRegisteredReceiver) {
                    Logger.debug("ReceiverRegistry", "Register receiver - ${receiver.javaClass.simpleName}")
                    // The receiver is stored before the Context call. If registration throws
                    // IllegalArgumentException, the error is logged and the store still holds the
                    // receiver.
                    receiverStore.addReceiver(this, receiver)
                    registerReceiver(receiver)

                } else {
                    Logger.debug("ReceiverRegistry", "receiver - ${receiver.javaClass.simpleName} already registered")
                }
            }
        }
    }

    /**
     * Removes the store entry, then unregisters the receiver. Because one receiver is shared per
     * type, this detaches it for every rule that maps to the same type. A type that was never
     * stored only produces a warning, and a null type is ignored.
     */
    fun unregisterTrigger(rule: AbstractRule) {
        synchronized(receiverStore) {
            triggerMapper.receiverTypeFor(rule.triggerType())?.run {
                val receiver = receiverStore.getReceiver(this)
                if (receiver != null) {
                    receiverStore.removeReceiver(this)
                    unregisterReceiver(receiver)
                } else {
                    Logger.warn(
                        "ReceiverRegistry",
                        "Receiver type for ${rule.triggerType()} not registered"
                    )
                }
            }
        }
    }

    /**
     * Helper function to unregister [receiver].
     */
    private fun unregisterReceiver(receiver: BroadcastReceiver) {
        Logger.debug("ReceiverRegistry", "Unregister ${receiver.javaClass.name}")
        try {
            // Android throws IllegalArgumentException when the receiver is not registered on this
            // context. The exception is logged here, and the caller's store removal still stands.
            context.applicationContext.unregisterReceiver(receiver)
            Logger.debug("ReceiverRegistry", "******** Unregister ${receiver.javaClass.name}")
        } catch (e: IllegalArgumentException) {
            Logger.error("ReceiverRegistry", "Error unregistering ${receiver.javaClass.name}", e.toString())
        }
    }

    /**
     * Helper function to register [receiver].
     */
    private fun registerReceiver(receiver: BroadcastReceiver) {
        Logger.debug("ReceiverRegistry", "Register ${receiver.javaClass.name}")
        // The cast requires every receiver from the factory or the store to implement
        // IntentFilterProvider. Otherwise a ClassCastException escapes registerTrigger.
        val intentFilterProvider = receiver as IntentFilterProvider
        // When the policy requires an export flag, the three-argument overload is used.
        // DataCollectorReceiver is registered as exported, and every other receiver as not
        // exported.
        if (apiLevelChecker.requiresReceiverExportFlag()) {
            val receiverFlags = if (receiver is DataCollectorReceiver) {
                Context.RECEIVER_EXPORTED
            } else {
                Context.RECEIVER_NOT_EXPORTED
            }
            try {
                context.applicationContext.registerReceiver(receiver, intentFilterProvider.intentFilter(), receiverFlags)
            } catch (e: IllegalArgumentException) {
                Logger.error("ReceiverRegistry", "Error registering ${receiver.javaClass.name}", e.toString())
            }
        } else {
            // Below that requirement, the two-argument overload is used, which carries no export
            // flag.
            try {
                context.applicationContext.registerReceiver(receiver, intentFilterProvider.intentFilter())
            } catch (e: IllegalArgumentException) {
                Logger.error("ReceiverRegistry", "Error registering ${receiver.javaClass.name}", e.toString())
            }
        }
    }
}
