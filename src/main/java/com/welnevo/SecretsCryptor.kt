/*
 * Turns a SecretSet into one string and back. encrypt makes a fresh 256-bit AES key, uses cryptor
 * to encrypt seven UTF-8 fields with it, and joins the encoded key and ciphertexts with "&".
 * decrypt splits that string, decodes all parts, decrypts them with the first part as key, and
 * rebuilds the set. Both methods return null on the listed crypto exceptions and rethrow any other
 * exception.
 */
package com.welnevo

import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import kotlin.text.Charsets

class SecretsCryptor(
    private val encoder: Encoder,
    private val cryptor: Cryptor,
) {

    private val charset: Charset = Charset.forName("UTF-8")

    /**
     * encrypt reports through it with !!, so it must be set before encrypt can fail; decrypt does
     * not use it.
     */
    var errorListener: ErrorReporter? = null

    @Throws(
        InvalidKeyException::class, NoSuchAlgorithmException::class,
        BadPaddingException::class, IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encrypt(input: SecretSet): String? {
        try {
            val secureRandom = SecureRandom()
            val keyGen = KeyGenerator.getInstance("AES")
            keyGen.init(256, secureRandom)
            // A new key is made on every call, so encrypting the same input twice gives different
            // output.
            val secretKey = keyGen.generateKey().encoded
            val encryptedSecret: ByteArray = cryptor.encrypt(secretKey, input.secret.toByteArray(charset))
            val encryptedSecondaryKey: ByteArray =
                cryptor.encrypt(secretKey, input.secondaryKey.toByteArray(charset))
            val encryptedKey: ByteArray =
                cryptor.encrypt(secretKey, input.key.toByteArray(charset))
            val encryptedLicenceKey: ByteArray =
                cryptor.encrypt(secretKey, input.licenceKey.toByteArray(charset))
            val encryptedUrl: ByteArray =
                cryptor.encrypt(secretKey, input.url.toByteArray(charset))
            val encryptedAdditionalKey: ByteArray =
                cryptor.encrypt(secretKey, input.additionalKey.toByteArray(charset))
            val encryptedIv: ByteArray =
                cryptor.encrypt(secretKey, input.iv.toByteArray(charset))
            // Field order is key, secret, secondaryKey, key, licenceKey, url, additionalKey, iv;
            // decrypt depends on these positions. token is not written.
            return String.format(
                Locale.US,
                "%s&%s&%s&%s&%s&%s&%s&%s",
                encoder.encode(secretKey),
                encoder.encode(encryptedSecret),
                encoder.encode(encryptedSecondaryKey),
                encoder.encode(encryptedKey),
                encoder.encode(encryptedLicenceKey),
                encoder.encode(encryptedUrl),
                encoder.encode(encryptedAdditionalKey),
                encoder.encode(encryptedIv)
            )
        } catch (e: Exception) {
            Logger.log("SecretsCryptor", e, "Error encrypting secret")
            errorListener!!.report("Error encrypting secret : $e")
            // Only these five exception types become null; everything else, including a
            // NullPointerException from a null errorListener, propagates.
            if (e is NoSuchPaddingException
                || e is NoSuchAlgorithmException || e is InvalidKeyException
                || e is BadPaddingException || e is IllegalBlockSizeException
            ) {
                return null
            } else {
                throw e
            }
        }
    }

    @Throws(
        InvalidKeyException::class, NoSuchAlgorithmException::class,
        BadPaddingException::class, IllegalBlockSizeException::class,
        NoSuchPaddingException::class, InvalidAlgorithmParameterException::class
    )
    fun decrypt(input: String): SecretSet? {
        try {
            // Input with fewer than eight parts throws an index exception, which is not in the
            // null list below and so is rethrown.
            val encoded = input.split(
                "&"
            ).toTypedArray()
            // All parts are decoded before any of them is decrypted
            val secretKey = encoder.decode(encoded[0])
            val cipherText1 = encoder.decode(encoded[1])
            val cipherText2 = encoder.decode(encoded[2])
            val cipherText3 = encoder.decode(encoded[3])
            val cipherText4 = encoder.decode(encoded[4])
            val cipherText5 = encoder.decode(encoded[5])
            val cipherText6 = encoder.decode(encoded[6])
            val cipherText7 = encoder.decode(encoded[7])
            // Indexes 1 to 7 follow encrypt's order: secret, secondaryKey, key, licenceKey, url,
            // additionalKey, iv.
            val decrypted1 = cryptor.decrypt(secretKey, cipherText1)
            val decrypted2 = cryptor.decrypt(secretKey, cipherText2)
            val decrypted3 = cryptor.decrypt(secretKey, cipherText3)
            val decrypted4 = cryptor.decrypt(secretKey, cipherText4)
            val decrypted5 = cryptor.decrypt(secretKey, cipherText5)
            val decrypted6 = cryptor.decrypt(secretKey, cipherText6)
            val decrypted7 = cryptor.decrypt(secretKey, cipherText7)
            // Each decrypted value is mapped back to its field by that position, and token is set
            // to an empty string because it is never stored.
            return SecretSet(
                key = String(decrypted3, charset = Charsets.UTF_8),
                secret = String(decrypted1, charset = Charsets.UTF_8),
                secondaryKey = String(decrypted2, charset = Charsets.UTF_8),
                licenceKey = String(decrypted4, charset = Charsets.UTF_8),
                iv = String(decrypted7, charset = Charsets.UTF_8),
                token = "",
                url = String(decrypted5, charset = Charsets.UTF_8),
                additionalKey = String(decrypted6, charset = Charsets.UTF_8)
            )
        } catch (e: Exception) {
            Logger.log("SecretsCryptor", e.toString())
            // Unlike encrypt, an InvalidAlgorithmParameterException also becomes null, and nothing
            // is sent to errorListener.
            if (e is NoSuchPaddingException
                || e is NoSuchAlgorithmException || e is InvalidKeyException
                || e is BadPaddingException || e is IllegalBlockSizeException
                || e is InvalidAlgorithmParameterException
            ) {
                return null
            } else {
                throw e
            }
        }
    }
}
