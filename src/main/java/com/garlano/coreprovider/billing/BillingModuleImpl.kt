package com.garlano.coreprovider.billing

import android.app.Activity
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.SkuDetailsResult

/**
 * Billing callbacks may arrive off the main thread, and a Toast must be shown on the UI thread.
 */
private fun showErrorToast(activity: Activity, message: String) {
    activity.runOnUiThread {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}

private fun SkuDetailsResult.isServiceUnavailable() = billingResult.isServiceUnavailable()

private fun ProductDetailsResult.isServiceUnavailable() = billingResult.isServiceUnavailable()

/**
 * Only SERVICE_UNAVAILABLE counts; other error codes return false.
 */
private fun BillingResult.isServiceUnavailable() = responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
