/*
 * Provides hex encoding of byte arrays and password-based key derivation through PBKDF2 with
 * HMAC-SHA256. The object's initializer registers the BouncyCastle provider before either function
 * runs, so key derivation asks that provider first and turns to the platform default only when the
 * algorithm is missing there. The derived key bytes can then be rendered as text with the hex
 * encoder.
 */
package app.ui

import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.Security
import java.security.spec.InvalidKeySpecException

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import org.bouncycastle.jce.provider.BouncyCastleProvider

object CryptoUtil {
    init {
        // When BC is absent it is inserted at position 1, the highest priority, so it also heads
        // every other provider lookup in the process.
        if (Security.getProvider("BC") == null) {
            Security.insertProviderAt(BouncyCastleProvider(), 1)
        }
    }

    fun toHex(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (byte in bytes) {
            // Each byte becomes exactly two lowercase hex digits, so negative bytes print
            // unsigned: 10 gives "0a" and -1 gives "ff". The output is always twice the input
            // length.
            sb.append(String.format("%02x", byte))
        }
        return sb.toString()
    }

    // Falls back to the default provider when BouncyCastle lacks the algorithm;
    // if that also fails, the original error is rethrown.
    @Throws(NoSuchAlgorithmException::class, NoSuchProviderException::class, InvalidKeySpecException::class)
    fun deriveKey(password: String, salt: ByteArray): ByteArray {
        try {
            // 10000 iterations with a 128-bit key length yield a 16-byte key. Only
            // NoSuchAlgorithmException leads to the fallback below.
            val spec = PBEKeySpec(password.toCharArray(), salt, 10000, 128)
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", "BC")
                .generateSecret(spec).encoded
        } catch (e: NoSuchAlgorithmException) {
            try {
                return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10000, 128)).encoded
            } catch (e1: Exception) {
                throw e
            }
        }
    }
}
