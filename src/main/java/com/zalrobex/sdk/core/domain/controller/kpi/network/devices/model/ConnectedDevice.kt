/*
 * Reads and writes connected-device records as whole JSON lists. fromJson and the toJsonString
 * extension share one lazily built serializer and pass it the same list type token.
 */
package com.zalrobex.sdk.core.domain.controller.kpi.network.devices.model

import com.zalrobex.weplansdk.GsonSerializer
import com.google.gson.reflect.TypeToken

interface ConnectedDevice {
    val ip: String
    val mac: String

    companion object {

        private val serializer: GsonSerializer<ConnectedDevice> by lazy {
            ConnectedDeviceSerializerFactory()
        }

        /**
         * A null json gives an empty list rather than null.
         */
        fun fromJson(json: String?): List<ConnectedDevice> {
            return json?.run {
                serializer.fromJson(this, listType)
            } ?: emptyList()
        }

        fun List<ConnectedDevice>.toJsonString(): String {
            return serializer.toJson(this, listType)
        }

        private val listType = object : TypeToken<List<ConnectedDevice>>() {}
    }

}
