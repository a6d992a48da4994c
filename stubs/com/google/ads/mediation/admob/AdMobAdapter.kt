// Stand-in for Google Mobile Ads' AdMob adapter (an ad service the registry does not serve): the app
// only names its class as the key of the network extras of a request.
package com.google.ads.mediation.admob

class AdMobAdapter
