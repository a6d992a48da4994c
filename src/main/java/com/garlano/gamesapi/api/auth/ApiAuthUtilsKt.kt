@file:JvmName("ApiAuthUtilsKt")

package com.garlano.gamesapi.api.auth

const val AUTH_PREFIX = "AG_V1"

private fun toHex(b: Byte): String {
    // Masking turns a negative byte into 0..255, e.g. -1 becomes 255, which gives "ff".
    val bi: Int = b.toInt() and 0xFF

    val first = HEX_DIGITS[(bi shr 4) and 0x0F].toInt()
    val second = HEX_DIGITS[bi and 0x0F].toInt()

    return "" + first.toChar() + second.toChar()
}

/**
 * Two lowercase hex digits per byte with no separator, e.g. [0x0A, 0xFF] gives "0aff".
 */
internal fun ByteArray.toHexString(): String =
    joinToString(separator = "") { toHex(it) }

private const val HEX_DIGITS = "0123456789abcdef"
