/*
 * The password hash kept on the phone for signing in without the cloud: PBKDF2 with a random salt,
 * stored as "pbkdf2:<iterations>:<salt hex>:<hash hex>".
 */
package com.sollelor.juniorcollege.data.repository

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Makes and checks stored password hashes. */
object PasswordHash {
    private const val ITERATIONS = 10_000

    /** A new salted hash of [password]. */
    fun hash(password: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return "pbkdf2:$ITERATIONS:${salt.hex()}:${derive(password, salt, ITERATIONS).hex()}"
    }

    /** Whether [password] is the one [stored] was made from; false for a blank or unknown [stored]. */
    fun matches(password: String, stored: String): Boolean {
        val parts = stored.split(':')
        if (parts.size != 4 || parts[0] != "pbkdf2") return false
        val iterations = parts[1].toIntOrNull() ?: return false
        val salt = parts[2].unhex() ?: return false
        val expected = parts[3].unhex() ?: return false
        return MessageDigest.isEqual(expected, derive(password, salt, iterations))
    }

    private fun derive(password: String, salt: ByteArray, iterations: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, 256)).encoded

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    private fun String.unhex(): ByteArray? =
        if (length % 2 != 0) null else runCatching { chunked(2).map { it.toInt(16).toByte() }.toByteArray() }.getOrNull()
}
