package com.garlano.gamesapi.api.auth

import android.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object ApiAuthUtils {
    /**
     * Computes the device token, an HMAC of the installation id.
     *
     * @param secretKey A secret key to sign the message
     * @param installationId anything that identifies the installation of the app
     */
    fun computeDeviceToken(secretKey: String, installationId: String): String {
        // Result has the form "AG_V1 <base64>", with a single space after the prefix.
        return "$AUTH_PREFIX ${computeHmac(secretKey, "iid=$installationId")}"
    }

    /**
     * Computes the session token, an HMAC of the installation and session ids.
     *
     * @param secretKey A secret key to sign the message
     * @param installationId anything that identifies the installation of the app
     * @param sessionId A temporal id for a session
     */
    fun computeSessionToken(secretKey: String, installationId: String, sessionId: String): String {
        return "$AUTH_PREFIX ${computeHmac(secretKey, "iid=$installationId;sid=$sessionId")}"
    }

    private fun computeHmac(secretKey: String, message: String): String {
        // A new Mac per call, since Mac instances are stateful and not shared across threads.
        val mac = Mac.getInstance("HmacSHA1")

        // Key and message are encoded as US-ASCII; non-ASCII characters become '?' and change the
        // signature.
        mac.init(SecretKeySpec(secretKey.toByteArray(Charsets.US_ASCII), mac.algorithm))
        val hash = mac.doFinal(message.toByteArray(Charsets.US_ASCII))

        // The hex string is itself Base64-encoded, so a 20-byte SHA-1 gives 40 hex chars and then
        // 56 Base64 chars.
        val hexHash = hash.toHexString().toByteArray(Charsets.US_ASCII)
        return Base64.encodeToString(hexHash, Base64.NO_WRAP)
    }
}

const val AUTH_PREFIX = "AG_V1"

private fun toHex(b: Byte): String {
    // Masking turns a negative byte into 0..255, e.g. -1 becomes 255, which gives "ff".
    val bi: Int = b.toInt() and 0xFF

    val first = HEX_DIGITS[(bi shr 4) and 0x0F]
    val second = HEX_DIGITS[bi and 0x0F]

    return "" + first + second
}

/**
 * Two lowercase hex digits per byte with no separator, e.g. [0x0A, 0xFF] gives "0aff".
 */
internal fun ByteArray.toHexString(): String =
    joinToString(separator = "") { toHex(it) }

private const val HEX_DIGITS = "0123456789abcdef"
