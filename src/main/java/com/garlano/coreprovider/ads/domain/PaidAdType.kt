/*
 * Kinds of ad that report paid events; native is the only one.
 */
package com.garlano.coreprovider.ads.domain

enum class PaidAdType {
    NATIVE,
}
