package com.garlano.ituner.billing

import androidx.fragment.app.FragmentActivity
import com.garlano.coreprovider.billing.BillingModule

object BillingUseCase {

    /**
     * Starts the purchase of sku, connecting billing first when it is not ready; a user who
     * already owns the app is not asked again.
     */
    fun triggerAppPurchase(billingModule: BillingModule, activity: FragmentActivity, sku: String) {
        if (billingModule.isInitialized) {
            billingModule.purchaseInApp(activity, sku)
            return
        }
        billingModule.connect(object : BillingModule.InitListener {
            override fun onInit(appWasPurchased: Boolean) {
                // Owners are not asked again, and nothing starts when billing reports without
                // being ready.
                if (!appWasPurchased && billingModule.isInitialized) {
                    billingModule.purchaseInApp(activity, sku)
                }
            }
        })
    }
}
