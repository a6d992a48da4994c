/*
 * Derives a test device identifier by reading the device's ANDROID_ID through the context's
 * content resolver and hashing it to 32 uppercase hex MD5 digits. getList wraps that value in a
 * one-element list, or returns an empty list when no ID can be read. The public getTestDevices
 * returns an empty list without using that path.
 */
package com.garlano.coreprovider.test

import android.content.Context
import android.provider.Settings
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object AdMobTestDevices {

    private var devices: List<String>? = null

    fun getTestDevices(context: Context): List<String> = emptyList()

    private fun getList(context: Context) : List<String> {
        val hashedTestDeviceId = getHashedTestDeviceId(context)
        return if (hashedTestDeviceId == null)
            emptyList()
        else
            listOf(hashedTestDeviceId)
    }

    private fun getHashedTestDeviceId(context: Context): String? {
        val contentResolver = context.contentResolver ?: return null
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                ?: return null
        return md5(androidId)
    }

    /**
     * Retries up to three times, moving on only after NoSuchAlgorithmException; an
     * ArithmeticException returns null at once, and three failures log a stack trace and return
     * null.
     */
    private fun md5(s: String): String? {
        for (attempt in 0..2) {
            try {
                val digest = MessageDigest.getInstance("MD5")
                digest.update(s.toByteArray())
                val messageDigest = digest.digest()

                // Signum 1 reads the digest bytes as a positive number, and %032X restores any
                // leading zero bytes as leading zeros.
                return String.format("%032X", BigInteger(1, messageDigest))
            } catch (ignored: NoSuchAlgorithmException) {
            } catch (e: ArithmeticException) {
                e.printStackTrace()
                return null
            }

        }

        RuntimeException("Unable to calculate MD5").printStackTrace()
        return null
    }

}
