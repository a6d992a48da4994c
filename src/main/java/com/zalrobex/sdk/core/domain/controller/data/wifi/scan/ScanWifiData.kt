/*
 * Describes one Wi-Fi scan result and derives its band and channel from the frequency. The
 * companion converts lists of results to and from JSON, using a lazily created parser and a list
 * type token.
 */
package com.zalrobex.sdk.core.domain.controller.data.wifi.scan

import com.zalrobex.weplansdk.JsonParser
import com.zalrobex.weplansdk.JsonParserProvider
import com.zalrobex.weplansdk.WifiBand
import com.zalrobex.weplansdk.WifiSecurity
import com.google.gson.reflect.TypeToken
import kotlin.math.min

interface ScanWifiData {
    val ssid: String
    val bssid: String
    val timestamp: Long
    val frequency: Int
    val rssi: Int
    val capabilities: String
    val security: WifiSecurity
    val networkId: Int?

    fun getBand(): WifiBand {
        // The band depends only on this result's frequency.
        return WifiBand.fromFrequency(this.frequency)
    }

    /**
     * Known 2.4 GHz centre frequencies map exactly. Other values in 2412..2484 are estimated in 5
     * MHz steps, capped at 14 (2480 gives 68/5+1 = 14). Values in 5170..5825 count 5 MHz steps
     * from channel 34 (5180 gives 10/5+34 = 36). Any other frequency gives -1.
     */
    fun getChannel(frequency: Int = this.frequency): Int {
        return when (frequency) {
            2412 -> 1
            2417 -> 2
            2422 -> 3
            2427 -> 4
            2432 -> 5
            2437 -> 6
            2442 -> 7
            2447 -> 8
            2452 -> 9
            2457 -> 10
            2462 -> 11
            2467 -> 12
            2472 -> 13
            2484 -> 14
            else -> when (frequency) {
                in 2412..2484 -> min(14, (frequency - 2412) / 5 + 1) //Estimated
                in 5170..5825 -> (frequency - 5170) / 5 + 34 //Estimated
                else -> -1
            }
        }
    }

    companion object {
        private val parserLazy = lazy { JsonParserProvider.getJsonParser<ScanWifiData>() }
        private val parser: JsonParser<ScanWifiData> get() = parserLazy.value
        private val listTypeToken = object: TypeToken<List<ScanWifiData>>(){}

        /**
         * A null input returns an empty list without creating the parser, and a null parse result
         * also becomes an empty list.
         */
        fun fromJson(json: String?): List<ScanWifiData> {
            return json?.let {
                parser.fromJson(it, listTypeToken)
            } ?: emptyList()
        }

        fun toJson(scanWifiList: List<ScanWifiData>): String {
            return parser.toJson(scanWifiList, listTypeToken)
        }
    }
}
