// Stand-in for the GeoTruth SDK (a location data SDK the registry does not serve), with the members
// the app calls. It collects nothing; it keeps whether the app enabled it (null until told).
package de.geo.truth.external

object GeoTruth {
    var isEnabled: Boolean? = null
        private set

    fun enable() {
        isEnabled = true
    }

    fun disable() {
        isEnabled = false
    }
}
