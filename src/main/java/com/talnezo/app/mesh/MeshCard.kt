package com.talnezo.app.mesh

import com.talnezo.app.pages.PageSeal
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Contact cards and mesh addressing: the signed card byte layout, P-256
 * signature checks and the ids derived from accounts and keys.
 */
object MeshCard {
    // The glyph ramp badge art is drawn from.
    const val ART_RAMP = " .:-=+*#%@"

    // The key card signatures verify against by default.
    // Signatures are P-256 "r||s" bytes.
    const val CARD_PUB = "BKIDQ7Xdd+wL+hRlQzCSEutlTi1fuHnw24Djdw/TEY0Sg8D8RHZ3Tdmzq2W9pIFbpziFGqwMy4zswk5jRu1IJL4="

    // The public key for proofs.
    const val PROOF_PUB = "BCpdY8zCdAhQ5qJQqrXgV8P17Fs+/FCiWNlNrFoEqw+wIyfO3cSf/GY7wjoYCx/Vk+w0qiik/gSQbdvEwPF8xF8="

    /**
     * A pager's identity badge {e, c}. Accepts e only when it is a non-empty
     * string of at most 16 utf-8 bytes and c an integer 0..7; otherwise
     * ("", -1).
     */
    fun badgeOf(b: JSONObject?): Pair<String, Int> {
        val e = b?.optString("e", "") ?: ""
        val c = b?.optInt("c", -1) ?: -1
        // The limit counts UTF-8 bytes, not characters: four 4-byte emoji fill it.
        if (e.isNotEmpty() && e.toByteArray(Charsets.UTF_8).size <= 16 && c in 0..7) return e to c
        return "" to -1
    }

    /**
     * A pager's badge art { d: 8..48 chars per row, c: 0..7, t: rows joined
     * by "\n", at most 29 rows, at most 1420 chars }. Accepts only a
     * well-formed grid of the ramp glyphs; anything else is null.
     */
    fun artOf(a: JSONObject?): JSONObject? {
        if (a == null) return null
        val d = a.optInt("d", -1); val c = a.optInt("c", -1); val t = a.optString("t", "")
        // 1420 = 29 rows × 48 + 28 joints, the largest grid the row and width limits allow.
        if (d !in 8..48 || c !in 0..7 || t.isEmpty() || t.length > 1420) return null
        // Only the ramp glyphs ("\n" is the row joint only), every row d wide.
        val ok = t.all { it in " .:-=+*#%@\n" }
        val rows = t.split("\n")
        // A trailing "\n" leaves an empty last row, which fails the width check.
        if (!ok || rows.size > 29 || rows.any { it.length != d }) return null
        // A fresh object keeps only d, c and t; other keys are dropped.
        return JSONObject().put("d", d).put("c", c).put("t", t)
    }

    // For a chirp guest card with a sign key: a copy carrying sign_key and
    // ed "pagerr". Otherwise the card unchanged.
    fun guestCard(card: JSONObject, signKey: String?, chirp: Boolean): JSONObject {
        if (!chirp || !card.optBoolean("guest")) return card
        if (signKey.isNullOrEmpty()) return card
        // The copy leaves the caller's card untouched.
        return JSONObject(card.toString()).put("sign_key", signKey).put("ed", "pagerr")
    }

    // JSON.stringify(string) escaping: quote, backslash and control characters
    // escaped, surrogate pairs kept, lone surrogates as \u escapes.
    fun jsStr(s: String): String {
        val sb = StringBuilder("\"")
        var i = 0
        while (i < s.length) {
            val ch = s[i]; i++
            when {
                ch == '"' -> sb.append("\\\"")
                ch == '\\' -> sb.append("\\\\")
                ch == '\b' -> sb.append("\\b")
                // Form feed (0x0C) has no Kotlin char escape, hence the code compare.
                ch.code == 12 -> sb.append("\\f")
                ch == '\n' -> sb.append("\\n")
                ch == '\r' -> sb.append("\\r")
                ch == '\t' -> sb.append("\\t")
                ch < ' ' -> sb.append("\\u%04x".format(ch.code))
                // A valid high/low pair is copied whole; i++ consumes the low half so it is not
                // escaped on its own.
                ch.isHighSurrogate() && i < s.length && s[i].isLowSurrogate() ->
                    sb.append(ch).append(s[i++])
                ch.isSurrogate() -> sb.append("\\u%04x".format(ch.code))
                else -> sb.append(ch)
            }
        }
        return sb.append('"').toString()
    }

    // The signed card bytes: key order fixed, sign_key emitted ONLY when
    // non-empty, badge ONLY when present.
    fun cardBytes(c: JSONObject): ByteArray {
        val v = c.optLong("v", 0)
        val account = jsStr(c.optString("account", ""))
        val username = jsStr(c.optString("username", ""))
        val name = jsStr(c.optString("name", ""))
        val pk = jsStr(c.optString("public_key", ""))
        val kid = jsStr(c.optString("key_id", ""))
        val iat = c.optLong("iat", 0)
        val exp = c.optLong("exp", 0)
        // sign_key AFTER exp, ONLY when non-empty.
        val signKey = c.optString("sign_key", "")
        // An empty sign_key and a missing one give identical bytes.
        val sk = if (signKey.isEmpty()) "" else ",\"sign_key\":" + jsStr(signKey)
        val badge = c.optJSONObject("badge")
        val bs = if (badge == null) "" else {
            val e = badge.optString("e", "")
            val cc = badge.optLong("c", 0)
            ",\"badge\":{\"e\":" + jsStr(e) + ",\"c\":" + cc + "}"
        }
        // These bytes must match the signer's byte for byte: any change in key order, spacing or
        // escaping makes every existing signature fail. Missing fields print as "" or 0, so absent
        // and empty sign the same.
        return ("{\"v\":" + v + ",\"account\":" + account + ",\"username\":" + username +
            ",\"name\":" + name + ",\"public_key\":" + pk + ",\"key_id\":" + kid +
            ",\"iat\":" + iat + ",\"exp\":" + exp + sk + bs + "}").toByteArray(Charsets.UTF_8)
    }

    // P-256 (secp256r1) domain parameters.
    private val curve: ECParameterSpec by lazy {
        val p = AlgorithmParameters.getInstance("EC")
        p.init(ECGenParameterSpec("secp256r1"))
        p.getParameterSpec(ECParameterSpec::class.java)
    }

    // An uncompressed SEC1 point (0x04||x||y) to a P-256 public key.
    private fun point(raw: ByteArray): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(
            ECPublicKeySpec(
                ECPoint(
                    BigInteger(1, raw.copyOfRange(1, 33)),
                    BigInteger(1, raw.copyOfRange(33, 65)),
                ),
                curve,
            ),
        )

    // P1363 "r||s" to the DER Java wants.
    fun der(rs: ByteArray): ByteArray {
        // A wrong length throws here; verify turns that into false.
        require(rs.size == 64) { "not a P-256 signature" }
        val body = derInt(rs.copyOfRange(0, 32)) + derInt(rs.copyOfRange(32, 64))
        // Body is at most 2 × (2 + 33) = 70 bytes, so the one-byte short-form DER length always
        // fits (below 128).
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    private fun derInt(b: ByteArray): ByteArray {
        // DER INTEGER is minimal and signed: leading zero bytes are dropped, an all-zero half
        // becomes a single 0x00.
        val t0 = b.dropWhile { it == 0.toByte() }.toByteArray()
        var t = if (t0.isEmpty()) byteArrayOf(0) else t0
        // A high bit set would read as negative, so 0x00 is prepended; e.g. r starting 0x80
        // encodes as 02 21 00 80 …
        if (t[0] < 0) t = byteArrayOf(0) + t
        return byteArrayOf(0x02, t.size.toByte()) + t
    }

    /** Verify "r||s" (base64url) over bytes under a base64 P-256 key (the card key by default). */
    fun verify(bytes: ByteArray, sig: String, pub: String = CARD_PUB): Boolean {
        // Bad base64, a bad point, a wrong-length signature or a bad DER all end as false, never
        // as an exception.
        return try {
            val key = point(Base64.getDecoder().decode(pub))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key); update(bytes); verify(der(PageSeal.b64u(sig)))
            }
        } catch (e: Exception) {
            false
        }
    }

    private val GID = Regex("^[A-Za-z0-9_-]{22}\$")

    private val B64 = Regex("^[A-Za-z0-9+/]+={0,2}\$")

    // For a card that is not signature-verified: the key must be a valid
    // uncompressed P-256 point and key_id must match it.
    private fun keyOk(pk: String, kid: String): Boolean = try {
        // The standard alphabet is required before decoding; base64url or whitespace is refused.
        // Any exception is false.
        val raw = if (B64.matches(pk)) Base64.getDecoder().decode(pk) else null
        raw != null && raw.size == 65 && raw[0].toInt() == 4 &&
            PageSeal.kidOf(raw) == kid && point(raw) != null
    } catch (e: Exception) { false }

    /** A v1 card to a peer: an unsigned guest card needs a valid gid and a key
     * matching its key_id; a signed card needs an account and a signature under
     * the card key. Anything else is null. */
    fun check(card: JSONObject?, sig: String?, now: Long): Peer? {
        if (card != null && card.optInt("v", 0) == 1) {
            val pk = card.optString("public_key", "")
            val kid = card.optString("key_id", "")
            // take(60) counts UTF-16 units.
            val name = card.optString("name", "").take(60)
            // A guest card without a signature either passes here or is refused; it never falls
            // through to the signed path. A guest card with a signature is checked as a signed
            // card.
            if (card.optBoolean("guest", false) && sig.isNullOrEmpty()) {
                val gid = card.optString("gid", "")
                if (GID.matches(gid) && keyOk(pk, kid)) {
                    return Peer(gid, "", true, "", name, pk, kid, false, 0L,
                        art = artOf(card.optJSONObject("art")))
                }
                return null
            }
            val account = card.optString("account", "")
            if (!sig.isNullOrEmpty() && account.isNotEmpty() && verify(cardBytes(card), sig)) {
                val exp = card.optLong("exp", 0L)
                val (be, bc) = badgeOf(card.optJSONObject("badge"))
                // A card with exp equal to now is not verified. Signed peers carry no art and
                // guest peers no badge.
                return Peer(account, account, false, card.optString("username", ""), name, pk, kid,
                    exp > now, exp, be, bc)
            }
        }
        return null
    }

    /** A contact from a checked card: a signed personal card or an unsigned guest card. */
    data class Peer(
        val id: String,          // routing identity
        val account: String,     // "" for guest
        val guest: Boolean,
        val username: String,
        val name: String,
        val publicKey: String,
        val keyId: String,
        val verified: Boolean,
        val exp: Long,
        val badgeE: String = "", // the pager's identity badge
        val badgeC: Int = -1,
        val art: JSONObject? = null, // the pager's identity glyph { d, c, t }
    ) {
        fun toJson(): JSONObject = JSONObject().put("id", id).put("account", account)
            .put("guest", guest).put("username", username).put("name", name)
            .put("public_key", publicKey).put("key_id", keyId)
            .put("verified", verified).put("exp", exp)
            .apply {
                // A badge is written only when badgeE is non-empty, matching what badgeOf accepts.
                if (badgeE.isNotEmpty())
                    put("badge", JSONObject().put("e", badgeE).put("c", badgeC))
                // The grid survives the round trip as a copy.
                art?.let { put("art", JSONObject(it.toString())) }
            }

        companion object {
            fun fromJson(o: JSONObject?): Peer? {
                if (o == null) return null
                // A stored peer without an id is unusable and reads as null.
                val id = o.optString("id", "").takeIf { it.isNotEmpty() } ?: return null
                // Badge and art pass the same gates as on first check, so stored data can't carry
                // what a card couldn't.
                val (be, bcRaw) = badgeOf(o.optJSONObject("badge"))
                val bc = bcRaw
                // Re-gate the art on rehydrate.
                return Peer(id, o.optString("account", ""), o.optBoolean("guest", false),
                    o.optString("username", ""), o.optString("name", ""),
                    o.optString("public_key", ""), o.optString("key_id", ""),
                    o.optBoolean("verified", false), o.optLong("exp", 0), be, bc,
                    artOf(o.optJSONObject("art")))
            }
        }

    }

    // Renders an Any-tree canonically: sorted keys, no whitespace. Integral
    // numbers below 2^53 render without a fraction.
    fun canonJson(v: Any?): String = when (v) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> v.keys().asSequence().toList().sorted()
            .joinToString(",", "{", "}") { k -> jsStr(k) + ":" + canonJson(v.opt(k)) }
        is JSONArray -> (0 until v.length()).joinToString(",", "[", "]") { canonJson(v.opt(it)) }
        is String -> jsStr(v)
        is Boolean, is Int, is Long -> v.toString()
        is Number -> v.toDouble().let { d ->
            if (d == Math.floor(d) && kotlin.math.abs(d) < 9.007199254740992e15)
                d.toLong().toString() else d.toString()
        }
        else -> jsStr(v.toString())
    }

    /** The server signature over "padd-mesh-srv|<id>|<b64u(SHA-256(canon(body)))>",
     * checked only for envelopes that pass [srvBound]. */
    fun srvOk(env: JSONObject, pub: String = CARD_PUB): Boolean {
        // The binding is checked before the signature, so an unbound state envelope is refused
        // without verifying.
        if (!srvBound(env)) return false
        val body = env.optJSONObject("body") ?: return false
        val h = MessageDigest.getInstance("SHA-256").digest(canonJson(body).toByteArray(Charsets.UTF_8))
        // A missing id yields "padd-mesh-srv||<hash>".
        val msg = "padd-mesh-srv|${env.optString("id")}|${b64u(h)}".toByteArray(Charsets.UTF_8)
        return verify(msg, env.optString("srvsig", ""), pub)
    }

    // A state envelope must reference the record its signer accepted: same
    // kind, the SAME `at`, the envelope's own signer as `by`, and (for reply)
    // a valid gid. Non-state envelopes pass; an unknown kind is refused.
    fun srvBound(env: JSONObject): Boolean {
        if (env.optString("t") != "st") return true
        val st = env.optJSONObject("body") ?: return false
        // The envelope `st` names the record kind; the body mirrors it,
        // binds the SAME `at`, and names the signer as `by`.
        return when (env.optString("st")) {
            "card" -> st.optString("st") == env.optString("st") &&
                st.optLong("at", -1L) == env.optLong("at", -2L) &&
                st.optString("by").isNotEmpty() &&
                st.optString("by") == env.optJSONObject("from")?.optString("account") &&
                st.optJSONObject("card")?.optString("account") == st.optString("by")
            "refused" -> st.optString("st") == env.optString("st") &&
                st.optLong("at", -1L) == env.optLong("at", -2L) &&
                st.optString("reason").length in 1..200 &&
                st.optString("by").isNotEmpty() &&
                st.optString("by") == env.optJSONObject("from")?.optString("account")
            "reply" -> st.optString("kind") == "reply" &&
                st.optLong("at", -1L) == env.optLong("at", -2L) &&
                GID.matches(st.optString("id")) &&
                st.optString("by").isNotEmpty() &&
                st.optString("by") == env.optJSONObject("from")?.optString("account")
            // Receipts: same kind, an `at` equal to the envelope's, the same signer.
            "delivered", "seen", "gotit", "deleted" ->
                st.optString("st") == env.optString("st") && st.has("at") &&
                st.optLong("at", -1L) == env.optLong("at", -2L) &&
                st.optString("by").isNotEmpty() &&
                st.optString("by") == env.optJSONObject("from")?.optString("account")
            // Not modeled: refused.
            else -> false
        }
    }

    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
    private fun b64u(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    /** The endpoint name for an id: b64u of the first 8 bytes of SHA-256(id). */
    fun endpointName(id: String): String = b64u(sha(id).copyOfRange(0, 8))

    /** The mailbox tag binding an account to one correspondent id. */
    fun tag(account: String, id: String): String =
        b64u(sha("padd-mesh-to|$account|$id").copyOfRange(0, 16))

    /** A short form of a key: the first 12 characters of b64u(SHA-256(key)). */
    fun short(key: String): String = b64u(sha(key)).substring(0, 12)

    /** The blind find query: b64u(sha256("padd-mesh-find|" + lowercased username)). */
    fun findQ(username: String): String =
        b64u(sha("padd-mesh-find|" + username.lowercase()))

    /**
     * The deterministic conversation id both sides derive:
     * sha("padd-page-conv|"+min(a,b)+"|"+max(a,b)) -> b64u[:22].
     */
    fun convOf(a: String, b: String): String {
        // Sorting makes the id symmetric: convOf(a, b) == convOf(b, a).
        val (lo, hi) = listOf(a, b).sorted()  // UTF-16 code-unit order
        // 43 b64u chars of the digest cut to 22, the same shape GID accepts.
        return b64u(sha("padd-page-conv|$lo|$hi")).substring(0, 22)
    }
}
