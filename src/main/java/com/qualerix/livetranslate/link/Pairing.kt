package com.qualerix.livetranslate.link

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The key shared with the glasses, made from the 6-digit code they show. It seals each message
 * with AES/GCM under a fresh random nonce, so nothing crosses the link in the clear.
 */
class Pairing private constructor(private val key: ByteArray) {

    /** The key as a string for the store; [decode] reads it back. */
    fun encode(): String = Base64.getEncoder().encodeToString(key)

    /** Nonce followed by the cipher text and its tag. */
    fun seal(plain: ByteArray): ByteArray {
        val nonce = ByteArray(NONCE).also { random.nextBytes(it) }
        return nonce + cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(plain)
    }

    /** Throws when [sealed] was not sealed with this key or was changed on the way. */
    fun open(sealed: ByteArray): ByteArray {
        require(sealed.size > NONCE) { "too short" }
        return cipher(Cipher.DECRYPT_MODE, sealed.copyOf(NONCE)).doFinal(sealed, NONCE, sealed.size - NONCE)
    }

    private fun cipher(mode: Int, nonce: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
    }

    companion object {
        private const val NONCE = 12
        private val random = SecureRandom()

        /** The key both sides derive from the code. */
        fun fromCode(code: String) = Pairing(
            MessageDigest.getInstance("SHA-256").digest("livetranslate-pair:$code".toByteArray()),
        )

        /** Null for "" or anything that is not a stored key. */
        fun decode(s: String): Pairing? = try {
            Base64.getDecoder().decode(s).takeIf { it.size == 32 }?.let { Pairing(it) }
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
