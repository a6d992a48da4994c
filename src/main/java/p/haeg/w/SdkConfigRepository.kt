/*
 * Holds the SDK configuration as one JSONObject, parsed from newly decoded data or from a stored
 * file, and answers per-SDK and per-mediation lookups from it. The base store gets the file name,
 * timestamp key and existence flag, which loadConfigData and isCacheFresh read back through
 * PreferenceStore.
 */
package p.haeg.w

import com.appharbr.sdk.engine.AdSdk
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

class SdkConfigRepository : ConfigStore(
    SdkConfigFileStorage(
        "sdk_c.json",
        ConfigValueParser(ConfigOptions(false), Any::class.java, null),
        "sdk_c_last_update",
        "ge_sdk_c_exist"
    )
), SdkConfigSource {


    /**
     * Replaced as a whole on each successful parse, and an empty object before that or after a
     * parse failure.
     */
    var sdkConfig: JSONObject = JSONObject()

    val ready = AtomicBoolean(true)

    override fun isReady(): Boolean {
        return ready.get()
    }

    override fun markNotReady() {
        ready.set(false)
    }

    override fun getUpdateInterval(): Long = 0L

    override fun onAttach() {
    }

    override fun onDetach() {
    }

    /**
     * Returns null when there is no adSdks section or no object under the SDK's lowercase name; a
     * non-object adSdks value is logged rather than thrown.
     */
    fun getAdSdkConfig(adSdk: AdSdk): JSONObject? {
        return try {
            if (sdkConfig.has("adSdks")) {
                sdkConfig.getJSONObject("adSdks").optJSONObject(adSdk.lowerCaseName)
            } else null
        } catch (e: JSONException) {
            ErrorLogger.log(e)
            null
        }
    }

    fun getMediationConfig(adSdk: AdSdk): JSONObject? {
        return try {
            if (sdkConfig.has("mediations")) {
                sdkConfig.getJSONObject("mediations").optJSONObject(adSdk.lowerCaseName)
            } else null
        } catch (e: JSONException) {
            ErrorLogger.log(e)
            null
        }
    }

    /**
     * Empty input falls back to the stored file only when the existence flag is set; a parse
     * failure clears that flag and the timestamp, so the stored copy is neither reread nor counted
     * fresh.
     */
    override fun loadConfigData(decodedStreamInMemoryData: String?) {
        var data = decodedStreamInMemoryData

        if (data.isNullOrEmpty()) {
            if (!PreferenceStore.getInstance().getBoolean("ge_sdk_c_exist", false)) return
            data = PreferenceStore.getInstance().readStoredFile("sdk_c.json", "ge_sdk_c_exist")
        }

        if (data.isNullOrEmpty()) return

        try {
            sdkConfig = JSONObject(data)
        } catch (e: JSONException) {
            PreferenceStore.getInstance().remove("ge_sdk_c_exist")
            PreferenceStore.getInstance().remove("sdk_c_last_update")
            sdkConfig = JSONObject()
            ErrorLogger.log(e)
        }
    }

    override fun getConfig(): JSONObject {
        return sdkConfig
    }

    /**
     * Counts top-level keys: a config with 12 keys reports not loaded, and one with 13 reports
     * loaded.
     */
    override fun isConfigLoaded(): Boolean {
        return sdkConfig.length() > 12
    }

    /**
     * Fresh while the time since the stored timestamp is below delay_time; with no timestamp
     * stored, the elapsed time is the whole current epoch time.
     */
    override fun isCacheFresh(): Boolean {
        val sdkConfigLastUpdate = PreferenceStore.getInstance().getLong("sdk_c_last_update", 0L)
        val delayTime = SdkCore.instance.settings.getLong("delay_time", 259200000L)
        return System.currentTimeMillis() - sdkConfigLastUpdate < delayTime
    }


    /**
     * URL-decodes the UTF-8 text under the payload's json key; an empty or missing key raises an
     * exception that carries the raw payload.
     */
    @Throws(UnsupportedEncodingException::class, JSONException::class)
    override fun decodeConfig(rawData: String): String {
        val json = JSONObject(rawData).optString("json", "")
        if (json.isNotEmpty()) {
            val dataJson =  URLDecoder.decode(json, "utf-8")
            PreferenceStore.getInstance().putString("sdk_last_version", "2.19.3")
            return dataJson
        } else throw Exception(
            "Can not decode SDKConfig, something is wrong with config [" + rawData + "] or with key [" + "json" + "]"
        )
    }

    override fun isValidJson(decodedData: String): Boolean {
        return try {
            JSONObject(decodedData).let { true }
        } catch (_: JSONException) {
            false
        }
    }

}
