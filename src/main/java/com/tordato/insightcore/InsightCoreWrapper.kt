// Stand-in for the wrapper of the InsightCore SDK, which is neither in the files nor served: it
// measures nothing and keeps the consent answer the app hands it.
package com.tordato.insightcore

object InsightCoreWrapper {
    /**
     * null until onConsentFormAccepted is first called, then the last answer given.
     */
    var consentFormAccepted: Boolean? = null
        private set

    fun onConsentFormAccepted(accepted: Boolean) {
        consentFormAccepted = accepted
    }
}
