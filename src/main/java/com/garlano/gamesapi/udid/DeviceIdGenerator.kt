/*
 * Contract for producing a device identifier string.
 */
package com.garlano.gamesapi.udid

interface DeviceIdGenerator {
    fun generateId(): String
}
