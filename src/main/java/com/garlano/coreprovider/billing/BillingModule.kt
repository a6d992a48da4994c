package com.garlano.coreprovider.billing

import android.app.Application
import androidx.annotation.MainThread
import androidx.fragment.app.FragmentActivity
import com.garlano.coreprovider.billing.model.AppSkuPrice

/**
 * Billing module used for handling In-App Purchases (IAP) using Google Play Billing.
 */
abstract class BillingModule {

    companion object {
        @JvmStatic
        fun getComponent(application: Application, skusForAppUnlock: List<String>, base64PublicKey: String): BillingModule {
            return BillingModuleImpl(application, skusForAppUnlock, base64PublicKey)
        }
    }

    /**
     * This list is not synchronized, so adding, removing and iterating should stay on one thread.
     */
    val purchaseListeners: MutableList<PurchaseListener> = ArrayList()

    /**
     * Adding the same listener twice is ignored, so each listener is notified at most once per
     * event.
     */
    fun addPurchaseListener(listener: PurchaseListener) {
        if (!purchaseListeners.contains(listener)) {
            purchaseListeners.add(listener)
        }
    }

    fun removePurchaseListener(listener: PurchaseListener) {
        purchaseListeners.remove(listener)
    }

    abstract fun connect(listener: InitListener)

    @MainThread
    abstract fun disconnect()

    abstract fun purchaseInApp(activity: FragmentActivity, sku: String)

    abstract val isInitialized: Boolean

    /**
     * Called both for a new purchase and for an earlier one found again; the flag tells them
     * apart.
     */
    interface PurchaseListener {

        /**
         * Notifies that the app was purchased or that the user already purchased it previously.
         * @param alreadyOwned - the app was purchased before (true) or the purchase has just
         * been finished (false).
         */
        fun onAppPurchased(appSkuPrice: AppSkuPrice, alreadyOwned: Boolean)
    }

    interface InitListener {

        /**
         * Notifies that the billing module has finished initializing and if the app was purchased
         * before.
         * @param appWasPurchased - app was purchased before (true / false).
         */
        fun onInit(appWasPurchased: Boolean)
    }
}
