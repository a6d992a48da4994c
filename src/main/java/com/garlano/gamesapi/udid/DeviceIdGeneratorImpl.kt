/*
 * Produces a fresh random UUID string on every call, so results are not stable across calls.
 */
package com.garlano.gamesapi.udid

import java.util.UUID

object DeviceIdGeneratorImpl : DeviceIdGenerator {
    override fun generateId(): String {
        return UUID.randomUUID().toString()
    }
}
