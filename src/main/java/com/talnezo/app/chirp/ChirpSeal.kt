package com.talnezo.app.chirp

import com.talnezo.app.pages.PageSeal
import com.talnezo.app.pages.WrappedKey
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Chirp's keys and seals: line ids, line keys, the room id and key every phone on a channel
 * derives alike, a line key wrapped to a member's device key (what PageSeal.unwrap opens), and
 * each voice frame sealed under the line key.
 */
object ChirpSeal {
    private val random = SecureRandom()
    private const val IV = 12

    private fun b64u(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    /** 16 random bytes as 22 base64url characters. */
    fun newId(): String = b64u(ByteArray(16).also { random.nextBytes(it) })

    fun newKey(): ByteArray = ByteArray(32).also { random.nextBytes(it) }

    private fun sha(s: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))

    /** The channel's room id: the same on every phone for [n] and [code]. */
    fun room(n: Int, code: String): String = b64u(sha("padd-chirp-room|$n|$code").copyOf(16))

    /** The channel's line key, derived from [n] and [code]. */
    fun channelKey(n: Int, code: String): ByteArray = PageSeal.hkdf(sha("padd-chirp-channel|$n|$code"), "padd-chirp-channel-v1")

    private fun coord(b: BigInteger): ByteArray = b.toByteArray().let {
        if (it.size >= 32) it.copyOfRange(it.size - 32, it.size) else ByteArray(32 - it.size) + it
    }

    /** [key] wrapped to [account]'s device key [publicKey] (base64 of the raw P-256 point) for [context]. */
    fun wrap(publicKey: String, account: String, context: String, key: ByteArray): WrappedKey {
        val raw = Base64.getDecoder().decode(publicKey)
        require(raw.size == 65 && raw[0].toInt() == 4) { "not a P-256 point" }
        val kid = PageSeal.kidOf(raw)
        val eph = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val point = (eph.public as ECPublicKey).w
        val epk = PageSeal.rawOf(coord(point.affineX), coord(point.affineY))
        val theirs = java.security.KeyFactory.getInstance("EC").generatePublic(
            java.security.spec.ECPublicKeySpec(java.security.spec.ECPoint(
                BigInteger(1, raw.copyOfRange(1, 33)), BigInteger(1, raw.copyOfRange(33, 65))),
                (eph.public as ECPublicKey).params))
        val shared = KeyAgreement.getInstance("ECDH").run { init(eph.private); doPhase(theirs, true); generateSecret() }
        val iv = ByteArray(IV).also { random.nextBytes(it) }
        val ct = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(PageSeal.hkdf(shared, PageSeal.INFO), "AES"), GCMParameterSpec(128, iv))
            updateAAD("${PageSeal.INFO}|$context|$account|$kid".toByteArray())
            doFinal(key)
        }
        val enc = Base64.getEncoder()
        return WrappedKey(kid, enc.encodeToString(epk), enc.encodeToString(iv), enc.encodeToString(ct))
    }

    private fun aad(id: String, seq: Long) = "chirp|$id|$seq".toByteArray()

    /** iv(12) ‖ AES-GCM of [plain], bound to the line [id] and [seq]: 28 bytes over the plain. */
    fun seal(key: ByteArray, id: String, seq: Long, plain: ByteArray): ByteArray {
        val iv = ByteArray(IV).also { random.nextBytes(it) }
        val ct = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD(aad(id, seq)); doFinal(plain)
        }
        return iv + ct
    }

    /** The plain frame, or null when it does not open under [key] for [id] and [seq]. */
    fun open(key: ByteArray, id: String, seq: Long, sealed: ByteArray): ByteArray? = try {
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed.copyOfRange(0, IV)))
            updateAAD(aad(id, seq)); doFinal(sealed.copyOfRange(IV, sealed.size))
        }
    } catch (_: Exception) { null }
}
