/*
 * Whether ads may use personalization, as chosen from the user's consent.
 */
package com.garlano.coreprovider.consent.model

enum class AdsMode {
    PERSONALIZED,
    NON_PERSONALIZED,
}
