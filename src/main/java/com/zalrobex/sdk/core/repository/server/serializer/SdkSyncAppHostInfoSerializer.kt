/*
 * Converts an SdkSyncAppHostInfo into a flat JSON object holding its app version, package name,
 * target SDK, granted permissions and debug flag. A null source yields an empty object.
 */
package com.zalrobex.sdk.core.repository.server.serializer

import com.zalrobex.weplansdk.SdkSyncAppHostInfo
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal class SdkSyncAppHostInfoSerializer: JsonSerializer<SdkSyncAppHostInfo> {

    companion object {
        /**
         * A plain Gson, built on first use and shared by every instance, used only to turn the
         * permission list into a JSON array.
         */
        private val gsonLazy = lazy {
                 GsonBuilder()
                .create()
        }

        private val gson: Gson by gsonLazy

        /**
         * The type token keeps the element type, so the permissions become an array of strings.
         */
        private val listType = object : TypeToken<List<String>>() {}.type
    }

    override fun serialize(
        src: SdkSyncAppHostInfo?,
        typeOfSrc: Type,
        context: JsonSerializationContext?
    ): JsonElement {
        val json = JsonObject()

        src?.apply {
            json.addProperty("appVersion", getAppVersion())
            json.addProperty("packageName", packageName)
            json.addProperty("targetSdk",  getTargetSdk())
            json.add("grantedPermissions", gson.toJsonTree(getGrantedPermissions(), listType))
            json.addProperty("debug",  isDebug())
        }
        return json
    }
}
