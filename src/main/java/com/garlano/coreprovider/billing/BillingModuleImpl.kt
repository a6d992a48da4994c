/*
 * Connects to Google Play Billing, finds purchases of the unlock products and reports each valid
 * one to listeners. connect must run first: after a successful setup it fills productDetails,
 * which purchaseInApp needs to start a flow and handlePurchase reads for the price. Both the
 * startup query and onPurchasesUpdated filter purchases through isValidUnlock. Accepted purchases
 * are acknowledged on the IO scope, and every listener callback is posted to the main thread.
 */
package com.garlano.coreprovider.billing

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetailsResult
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.garlano.coreprovider.billing.model.AppSkuPrice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import timber.log.Timber

/**
 * Google Play Billing for the in-app products that unlock the app. A purchase counts only when
 * Google Play's signature on it verifies with the app's public key.
 */
internal class BillingModuleImpl(
    application: Application,
    private val skusForAppUnlock: List<String>,
    private val base64PublicKey: String
) : BillingModule(), PurchasesUpdatedListener {

    /**
     * The SupervisorJob keeps one failed launch from cancelling the other billing coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Purchase results come back through setListener(this); pending one-time purchases are
     * allowed, but isValidUnlock passes only PURCHASED, so a purchase that is still pending is not
     * reported.
     */
    private val client = BillingClient.newBuilder(application)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()
    /**
     * Keyed by product id; stays empty until loadProductDetails runs after a successful setup.
     */
    private var productDetails: Map<String, ProductDetails> = emptyMap()

    override val isInitialized: Boolean
        get() = client.isReady

    override fun connect(listener: InitListener) {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // On a setup failure the listener hears false and nothing is loaded.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    Timber.w("Billing unavailable: ${billingResult.debugMessage}")
                    mainHandler.post { listener.onInit(false) }
                    return
                }
                // Details load before the owned query, so handlePurchase below can already find
                // prices.
                scope.launch {
                    loadProductDetails()
                    val owned = client.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
                    ).purchasesList.filter { isValidUnlock(it) }
                    // Posted before handlePurchase posts anything, so on the main queue onInit
                    // runs ahead of the onAppPurchased calls with alreadyOwned true.
                    mainHandler.post { listener.onInit(owned.isNotEmpty()) }
                    owned.forEach { handlePurchase(it, alreadyOwned = true) }
                }
            }

            // Only logged; nothing here reconnects.
            override fun onBillingServiceDisconnected() {
                Timber.w("Billing service disconnected")
            }
        })
    }

    override fun disconnect() {
        client.endConnection()
    }

    override fun purchaseInApp(activity: FragmentActivity, sku: String) {
        val details = productDetails[sku]
        // Only products returned by the last load have details, so a call before setup finishes,
        // or with an id outside skusForAppUnlock, ends in the toast.
        if (details == null) {
            showErrorToast(activity, "This purchase is not available right now")
            return
        }
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())
            )
            .build()
        client.launchBillingFlow(activity, params)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // ITEM_ALREADY_OWNED is treated like OK but flags the purchases as already owned; other
        // codes, such as a cancel, are logged and dropped.
        val alreadyOwned = billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK && !alreadyOwned) {
            Timber.w("Purchase not completed: ${billingResult.responseCode}")
            return
        }
        scope.launch {
            // A null list counts as empty.
            purchases.orEmpty().filter { isValidUnlock(it) }.forEach { handlePurchase(it, alreadyOwned) }
        }
    }

    /**
     * Queries all unlock products in one request; a failed or empty result leaves the map empty,
     * so purchaseInApp refuses every product.
     */
    private suspend fun loadProductDetails() {
        val products = skusForAppUnlock.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }
        val result = client.queryProductDetails(QueryProductDetailsParams.newBuilder().setProductList(products).build())
        // Unavailability is only logged; the map is still replaced below.
        if (result.isServiceUnavailable()) {
            Timber.w("Billing service unavailable while loading products")
        }
        productDetails = result.productDetailsList.orEmpty().associateBy { it.productId }
    }

    /**
     * A purchase holding several products passes when any one of them is an unlock product and its
     * signature verifies.
     */
    private fun isValidUnlock(purchase: Purchase): Boolean =
        purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
            purchase.products.any { it in skusForAppUnlock } &&
            verifySignature(purchase.originalJson, purchase.signature)

    /**
     * Only called with purchases isValidUnlock accepted, which guarantees first() below finds a
     * match.
     */
    private suspend fun handlePurchase(purchase: Purchase, alreadyOwned: Boolean) {
        // Listeners are told even if acknowledging fails.
        if (!purchase.isAcknowledged) {
            client.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            )
        }
        val sku = purchase.products.first { it in skusForAppUnlock }
        val offer = productDetails[sku]?.oneTimePurchaseOfferDetails
        // Without a loaded offer the price is 0 micros with an empty currency; otherwise 1,990,000
        // micros with "USD" means 1.99 USD.
        val price = AppSkuPrice(sku, offer?.priceAmountMicros ?: 0L, offer?.priceCurrencyCode.orEmpty())
        mainHandler.post {
            // Iterating a copy lets listeners add or remove themselves during the callback.
            purchaseListeners.toList().forEach { it.onAppPurchased(price, alreadyOwned) }
        }
    }

    /**
     * Google Play signs each purchase's JSON with the app's key (SHA1withRSA).
     */
    private fun verifySignature(signedData: String, signature: String): Boolean = runCatching {
        // The key is parsed on every call; any decoding, key or verify exception makes runCatching
        // return false.
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
        Signature.getInstance("SHA1withRSA").run {
            initVerify(key)
            update(signedData.toByteArray())
            verify(Base64.decode(signature, Base64.DEFAULT))
        }
    }.getOrDefault(false)
}

/**
 * Posts to the UI thread, so callers may be on any thread.
 */
private fun showErrorToast(activity: Activity, message: String) {
    activity.runOnUiThread {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}

private fun SkuDetailsResult.isServiceUnavailable() = billingResult.isServiceUnavailable()

private fun ProductDetailsResult.isServiceUnavailable() = billingResult.isServiceUnavailable()

/**
 * Both result wrappers delegate here and compare only the response code.
 */
private fun BillingResult.isServiceUnavailable() = responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
