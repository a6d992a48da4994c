/*
 * Describes a speed-test server endpoint and converts single instances to and from JSON through
 * one companion serializer, built lazily on first use. DefaultTestPoint is a fixed instance that
 * needs no parsing.
 */
package com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.server

import com.zalrobex.weplansdk.GsonSerializer
import com.google.gson.reflect.TypeToken

interface TestPoint {

    val name: String
    val server: String
    val downloadUrl: String
    val uploadUrl: String
    val pingURL: String

    fun toJsonString(): String {
        return serializer.toJson(this)
    }

    object DefaultTestPoint: TestPoint {
        override val name: String = "[Default] Nuremberg, Germany (2) (Hetzner)"
        /**
         * Server holds the base address ending in a slash, while the endpoint fields hold bare
         * file names; upload and ping share one name.
         */
        override val server: String = "https://de4.backend.librespeed.org/"
        override val downloadUrl: String = "garbage.php"
        override val uploadUrl: String = "empty.php"
        override val pingURL: String = "empty.php"
    }

    companion object {

        private val serializer: GsonSerializer<TestPoint> by lazy {
            TestPointSerializerFactory()
        }

        fun fromJson(json: String?): TestPoint? {
            return json?.run {
                serializer.fromJson(this)
            }
        }

        private val listType = object : TypeToken<List<TestPoint>>() {}
    }

}
