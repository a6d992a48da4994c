/*
 * Always returns the same fixed identifier, giving deterministic output.
 */
package com.garlano.gamesapi.udid

object FakeDeviceIdGenerator : DeviceIdGenerator {
    override fun generateId(): String {
        return "0000-0000-0000-0000"
    }
}
