/*
 * Rewrites a stream URL so that any query parameter whose value is exactly the `${TRITON_LSID}`
 * placeholder becomes "app:" followed by a UUID, rebuilding the query one parameter at a time. The
 * UUID is read from preferences, and on first use it is generated in uppercase and stored, so
 * every later stream gets the same id.
 */
package com.garlano.ituner.media.service2.dependencies.radiobroadcasters

import android.app.Application
import android.net.Uri
import com.garlano.itunerlib.R
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import java.util.Locale
import java.util.UUID

/**
 * ## Radio Broadcasters (CRP Peru)
 * Replaces the Triton listener id placeholder in the stream query with a persistent app id.
 * */
class CrpPeruModifier(
    private val application: Application
) : StreamModifier {

    override fun modifyStream(streamToPlay: String): String {
        val uri = Uri.parse(streamToPlay)
        // clearQuery keeps the scheme, host, path and fragment, so only the query is rebuilt
        // below.
        val uriBuilder = uri.buildUpon().clearQuery()

        // queryParameterNames is a set and getQueryParameter returns the first value, so a
        // repeated key comes out once, with its first value.
        uri.queryParameterNames.forEach { key ->
            var value = uri.getQueryParameter(key)
            // Only an exact match is replaced; a placeholder inside a longer value is copied
            // unchanged.
            if (value == "\${TRITON_LSID}") {
                value = value!!.replace("\${TRITON_LSID}", "app:${getTritonUuid()}")
            }
            uriBuilder.appendQueryParameter(key, value)
        }
        return uriBuilder.build().toString()
    }

    private fun getTritonUuid(): String {
        var uuid = PreferencesHelpers.getStringSetting(
            application,
            R.string.pref_key_other_crp_triton_lsid,
            null
        )

        // On the first call nothing is stored yet, so a new id is created and saved for reuse.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString().uppercase(Locale.US)
            PreferencesHelpers.setStringSetting(
                application,
                R.string.pref_key_other_crp_triton_lsid,
                uuid
            )
        }
        return uuid
    }
}
