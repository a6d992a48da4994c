// Stand-in for the Unity Ads SDK (an ad network the registry does not serve): metadata values take
// effect on commit, into the values the SDK would read.
package com.unity3d.ads.metadata

import android.content.Context

class MetaData(context: Context) {
    private val pending = mutableMapOf<String, Any>()

    operator fun set(key: String, value: Any) {
        pending[key] = value
    }

    fun commit() {
        committed.putAll(pending)
    }

    companion object {
        val committed = mutableMapOf<String, Any>()
    }
}
