package com.talnezo.app.mesh

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import com.talnezo.app.pages.PageSeal
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** Mesh envelope signing. */
object MeshSign {
    /**
     * URL-safe alphabet with no padding. A 32-byte digest encodes to 43 characters.
     */
    private fun b64u(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    /** Fields left out of the signed form of an envelope. */
    private val SKIP = setOf("hops", "via", "r", "esig")

    /** The signable form of an envelope: its remaining fields as canonical JSON,
     *  hashed with SHA-256 and prefixed with "padd-mesh-env|". */
    fun envBytes(env: JSONObject): ByteArray {
        val f = JSONObject()
        // These fields can change after signing without breaking esig. esig is skipped because it
        // cannot cover itself.
        for (k in env.keys()) if (k !in SKIP) f.put(k, env.opt(k))
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(MeshCard.canonJson(f).toByteArray())
        // The signed bytes are this prefix plus the digest text. This keeps them apart from other
        // bytes signed with the same key.
        return "padd-mesh-env|${b64u(digest)}".toByteArray()
    }

    /** Checks the envelope's "esig" against the given signing key. */
    fun verify(env: JSONObject, signKey: String): Boolean {
        val esig = env.optString("esig", "")
        // An empty signature or key fails at once, with no crypto call.
        if (esig.isEmpty() || signKey.isEmpty()) return false
        return MeshCard.verify(envBytes(env), esig, signKey)
    }

    /** Converts a DER ECDSA signature to raw r‖s, each 32 bytes. */
    fun rs(der: ByteArray): ByteArray {
        var i = 2
        // A long-form sequence length puts extra length bytes before the first INTEGER. The low 7
        // bits count them.
        if (der[1].toInt() and 0x80 != 0) i += der[1].toInt() and 0x7f
        fun next(): ByteArray {
            require(der[i] == 2.toByte())
            // Only a one-byte length is read. That covers P-256 integers, which are at most 33
            // bytes.
            val len = der[i + 1].toInt()
            val v = der.copyOfRange(i + 2, i + 2 + len)
            i += 2 + len
            return v
        }
        fun pad(v: ByteArray): ByteArray {
            // DER adds a 0x00 when the top bit is set. A 33-byte r becomes 32 bytes, and a 31-byte
            // r gets one zero in front.
            val t = v.dropWhile { it == 0.toByte() }.toByteArray()
            require(t.size <= 32)
            return ByteArray(32 - t.size) + t
        }
        val r = next()
        val s = next()
        return pad(r) + pad(s)
    }

    /** Signs the envelope with the given key and stores the signature in "esig". */
    fun signWith(env: JSONObject, key: PrivateKey): JSONObject {
        env.remove("esig") // the signature is never part of the bytes it signs
        val sig = java.security.Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(envBytes(env))
            sign()
        }
        // 64 raw bytes encode to 86 base64url characters.
        return env.put("esig", b64u(rs(sig)))
    }

    /** HMAC proof for a card, keyed from the DH agreement between `d` and `proofPub`. */
    fun cardProof(d: ByteArray, proofPub: String, account: String, keyId: String,
                  signKey: String, at: Long): String =
        proof(d, proofPub, "padd-card-proof|$account|$keyId|$signKey|$at")

    /** HMAC proof for a guest, keyed from the DH agreement between `d` and `proofPub`. */
    fun guestProof(d: ByteArray, proofPub: String, gid: String, keyId: String,
                   signKey: String, at: Long): String =
        proof(d, proofPub, "padd-guest-proof|$gid|$keyId|$signKey|$at")

    private fun proof(d: ByteArray, proofPub: String, msg: String): String {
        // Card and guest proofs share this HKDF label. Only the message prefix tells them apart.
        val key = PageSeal.hkdf(PageSeal.agree(d, Base64.getDecoder().decode(proofPub)), "padd-card-proof-v1")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return b64u(mac.doFinal(msg.toByteArray()))
    }

    // ── one Android Keystore ECDSA P-256 key ─────────────────

    private const val KEY = "padd-mesh-sign"

    private fun store() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Keeps two first callers from both generating the key.
     */
    @Synchronized
    private fun ensure(): KeyStore {
        val ks = store()
        // The key is created on first use only. Later calls reuse it.
        if (!ks.containsAlias(KEY)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                initialize(KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256).build())
                generateKeyPair()
            }
        }
        return ks
    }

    /** Signs raw bytes with the keystore key; raw r‖s, base64url, or null on failure. */
    fun signBytes(b: ByteArray): String? = try {
        val sig = Signature.getInstance("SHA256withECDSA").run {
            initSign(ensure().getKey(KEY, null) as PrivateKey)
            update(b)
            sign()
        }
        b64u(rs(sig))
    } catch (e: Exception) { null }

    /** The keystore key's public half as an uncompressed P-256 point (65 bytes). */
    fun pub(): String? = try {
        val k = ensure().getCertificate(KEY).publicKey as ECPublicKey
        // Standard Base64 with padding, unlike esig. 65 bytes give 88 characters.
        Base64.getEncoder().encodeToString(
            byteArrayOf(4) + fixed(k.w.affineX) + fixed(k.w.affineY))
    } catch (e: Exception) { Log.w("PaddMesh", "sign key: ${e.javaClass.simpleName}"); null }

    /** A coordinate as exactly 32 bytes — BigInteger strips leading zeros, but a
     *  P-256 point is two fixed-width halves. */
    private fun fixed(n: java.math.BigInteger): ByteArray {
        // toByteArray adds a sign byte when the top bit is set, giving 33 bytes for 32.
        val b = n.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
        return ByteArray(32 - b.size) + b
    }

    /** Signs the envelope with the keystore key; returns it unsigned if signing fails. */
    fun sign(env: JSONObject): JSONObject = try {
        // If signing fails inside signWith, any earlier esig has already been removed.
        signWith(env, ensure().getKey(KEY, null) as PrivateKey)
    } catch (e: Exception) {
        Log.w("PaddMesh", "sign: ${e.javaClass.simpleName}")
        env
    }
}
