package com.talnezo.app.pages

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * E2E page reveal. A page key is wrapped to each party's account key, and the
 * page JSON is AES-GCM sealed with it — AAD 'padd-page-v1|<pageId>' on the
 * reveal, and 'padd-page-v1|<pageId>|<account>|<kid>' on the wrap.
 */
object PageSeal {

    const val INFO = "padd-page-v1"

    /** A party's P-256 account key, in the raw form the app holds it. */
    class Key(val account: String, val kid: String, val d: ByteArray)

    /** The opened fields of the reveal JSON. */
    data class Meta(
        val text: String = "",
        val label: String = "",
        val link: String = "",
        val extUrl: String = "",
        val extTitle: String = "",
        val timer: Int = 0,
    )

    private fun b64(s: String): ByteArray = Base64.getDecoder().decode(s)
    fun b64u(s: String): ByteArray = Base64.getUrlDecoder().decode(s.trimEnd(*charArrayOf()))

    fun kidOf(raw: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(raw)
            .joinToString("") { "%02x".format(it) }.substring(0, 16)

    /** The account key from its exported parts, or null when it doesn't parse or
     *  doesn't match its own kid. */
    fun keyOf(account: String, kid: String, d: String, x: String, y: String): Key? {
        try {
            val raw = rawOf(b64u(x), b64u(y))
            val priv = b64u(d)
            if (account.isEmpty() || priv.size != 32 || kidOf(raw) != kid) return null
            return Key(account, kid, priv)
        } catch (_: Exception) { return null }
    }

    /** 65-byte uncompressed SEC1 point (0x04 ‖ X ‖ Y) from the exported coords. */
    fun rawOf(x: ByteArray, y: ByteArray): ByteArray {
        require(x.size == 32 && y.size == 32) { "not a P-256 point" }
        return byteArrayOf(0x04) + x + y
    }

    private val curve: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").run {
            init(ECGenParameterSpec("secp256r1"))
            getParameterSpec(ECParameterSpec::class.java)
        }
    }

    private fun privateKey(d: ByteArray): PrivateKey =
        KeyFactory.getInstance("EC")
            .generatePrivate(ECPrivateKeySpec(BigInteger(1, d), curve))

    private fun publicKey(raw: ByteArray): PublicKey {
        require(raw.size == 65 && raw[0].toInt() == 0x04) { "not a P-256 point" }
        return KeyFactory.getInstance("EC").generatePublic(
            ECPublicKeySpec(
                ECPoint(
                    BigInteger(1, raw.copyOfRange(1, 33)),
                    BigInteger(1, raw.copyOfRange(33, 65)),
                ), curve)
        )
    }

    /** Raw ECDH shared secret. [raw] is a 65-byte point. */
    fun agree(d: ByteArray, raw: ByteArray): ByteArray =
        KeyAgreement.getInstance("ECDH").run {
            init(privateKey(d)); doPhase(publicKey(raw), true); generateSecret()
        }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256")); doFinal(data)
        }

    /** HKDF-SHA256 with a zero salt — a single 32-byte output block. */
    fun hkdf(ikm: ByteArray, info: String): ByteArray {
        val prk = hmac(ByteArray(32), ikm)
        return hmac(prk, info.toByteArray() + byteArrayOf(1))
    }

    private fun aesOpen(key: ByteArray, iv: ByteArray, ct: ByteArray, aad: String): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD(aad.toByteArray()); doFinal(ct)
        }

    /** Unwrap the page key — the AAD binds it to the page, the account and its kid. */
    fun unwrap(k: Key, pageId: String, w: WrappedKey): ByteArray {
        require(w.keyId == k.kid) { "wrapped for key ${w.keyId}" }
        val shared = agree(k.d, b64(w.epk))
        val wrapKey = hkdf(shared, INFO)
        val pk = aesOpen(
            wrapKey, b64(w.iv), b64(w.ct), "$INFO|$pageId|${k.account}|${k.kid}",
        )
        require(pk.size == 32) { "not a page key" }
        return pk
    }

    /** Open the reveal JSON: iv(12) ‖ ciphertext, AAD 'padd-page-v1|<pageId>'.
     *  The ext URL is filtered, its title capped, and the timer never negative. */
    fun openMeta(ck: ByteArray, pageId: String, sealed: String): Meta {
        val packed = b64(sealed)
        require(packed.size >= 12 + 16) { "too short" }
        val json = String(
            aesOpen(ck, packed.copyOfRange(0, 12), packed.copyOfRange(12, packed.size), "$INFO|$pageId"),
            Charsets.UTF_8,
        )
        val j = JSONObject(json)
        val ext = j.optJSONObject("ext")
        val extUrl = webUrl(ext?.optString("url", "") ?: "")
        val extTitle = if (extUrl.isEmpty()) "" else
            (ext?.optString("title", "") ?: "")
                .replace(Regex("\\s+"), " ").trim()
                .codePoints().limit(EXT_TITLE_MAX.toLong()).toArray()
                .let { String(it, 0, it.size) }
        return Meta(
            text = j.optString("text", ""),
            label = j.optString("label", ""),
            link = j.optString("link", ""),
            extUrl = extUrl,
            extTitle = extTitle,
            timer = j.optInt("timer", 0).coerceAtLeast(0),
        )
    }

    const val EXT_URL_MAX = 2000
    const val EXT_TITLE_MAX = 120

    /** Accept only a clean web URL, capped in length; anything else is "". */
    fun webUrl(s: String): String {
        val u = s.trim()
        return if (!u.matches(Regex("""^https?://[^\s]+$""", RegexOption.IGNORE_CASE))) ""
        else u.take(EXT_URL_MAX)
    }

    /** The host of a URL, or "" when there is none. */
    fun domainOf(url: String): String = try {
        (java.net.URI(url).host ?: "").removePrefix("")
    } catch (_: Exception) { "" }

    /** Unwrap the page key and open the reveal; null on any failure. */
    fun open(k: Key?, pageId: String, sealed: String, w: WrappedKey?): Meta? {
        if (k == null || w == null || sealed.isEmpty()) return null
        return try { openMeta(unwrap(k, pageId, w), pageId, sealed) } catch (_: Exception) { null }
    }

    /** The raw reveal JSON, or null when it can't be opened. */
    fun openJson(k: Key?, pageId: String, sealed: String, w: WrappedKey?): JSONObject? {
        if (k == null || w == null || sealed.isEmpty()) return null
        return try {
            val packed = b64(sealed)
            JSONObject(String(
                aesOpen(
                    unwrap(k, pageId, w), packed.copyOfRange(0, 12),
                    packed.copyOfRange(12, packed.size), "$INFO|$pageId",
                ),
                Charsets.UTF_8,
            ))
        } catch (_: Exception) { null }
    }

    /** What the bubble shows: the ext line alone when that is all there is; otherwise
     *  the label, else the text, else a fallback, followed by the link title and ext line. */
    fun words(m: Meta): String {
        val title = linkTitle(m.link)
        val ext = extLine(m)
        if (ext.isNotEmpty() && m.label.isEmpty() && m.text.isEmpty() && m.link.isEmpty()) return "" + ext
        val base = when {
            m.label.isNotEmpty() -> m.label
            m.text.isNotEmpty() -> m.text
            m.link.isNotEmpty() -> "Look at this page"
            else -> "Paged you"
        }
        return base + (if (title.isNotEmpty()) "\n" + title else "") + (if (ext.isNotEmpty()) "\n" + ext else "")
    }

    /** The ext card line: its title, else its domain, else the URL itself;
     *  "" when there is no ext URL. */
    fun extLine(m: Meta): String = when {
        m.extUrl.isEmpty() -> ""
        m.extTitle.isNotEmpty() -> m.extTitle
        else -> domainOf(m.extUrl).ifEmpty { m.extUrl }
    }

    /** The URL-decoded title carried in the link fragment, or "" when there is none. */
    fun linkTitle(link: String): String = try {
        val frag = link.substringAfter('#', "")
        frag.split('&').firstOrNull { it.startsWith("t=") }
            ?.substring(2)
            ?.let { java.net.URLDecoder.decode(it, "UTF-8") }
            ?: ""
    } catch (_: Exception) { "" }
}
