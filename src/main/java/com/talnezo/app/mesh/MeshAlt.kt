/*
 * Builds, carries and checks signed claims that an old device id was replaced by a new one.
 * bytes() gives the exact text that is signed. json/fromJson carry a claim under the "asig" key,
 * and note/parseNote carry it with a sender id as pipe-joined text. ok() accepts a claim only when
 * the ids differ, the new id speaks, its time is neither more than a day ahead nor older than
 * MAX_AGE_MS, and the signature verifies with the old sign key.
 */
package com.talnezo.app.mesh

import org.json.JSONException
import org.json.JSONObject

/**
 * Signed claims that an old device id was replaced by a new one, verified against the old id's
 * sign key.
 */
object MeshAlt {
    data class Claim(val old: String, val now: String, val at: Long, val sig: String)

    const val EVERY_MS = 10 * 60 * 1000L
    const val MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000
    private const val DAY = 24L * 60 * 60 * 1000

    /**
     * Signer and verifier must both rebuild this exact string, so changing the prefix, field order
     * or separators invalidates every signature made earlier.
     */
    fun bytes(
        old: String,
        now: String,
        at: Long,
    ): ByteArray = "padd-mesh-alias|$old|$now|$at".toByteArray(Charsets.UTF_8)

    @Throws(JSONException::class)
    fun json(c: Claim): JSONObject =
        JSONObject().put("old", c.old).put("now", c.now).put("at", c.at).put("asig", c.sig)

    fun fromJson(o: JSONObject?): Claim? {
        // An absent "at" stays 0 and passes here, but ok() then fails it on age.
        val c = Claim(
            o?.optString("old").orEmpty(),
            o?.optString("now").orEmpty(),
            o?.optLong("at") ?: 0L,
            o?.optString("asig").orEmpty(),
        )
        return c.takeIf { it.old.isNotEmpty() && it.now.isNotEmpty() && it.sig.isNotEmpty() }
    }

    fun note(
        from: String,
        c: Claim,
    ): String = "al|$from|${c.old}|${c.now}|${c.at}|${c.sig}"

    fun parseNote(t: String): Pair<String, Claim>? {
        val p = t.split('|')
        // An id or signature containing '|' gives more than six fields and is dropped.
        if (p.size != 6 || p[0] != "al") return null
        val at = p[4].toLongOrNull() ?: return null
        val out = p[1] to Claim(p[2], p[3], at, p[5])
        return out.takeIf {
            it.first.isNotEmpty() &&
                it.second.old.isNotEmpty() &&
                it.second.now.isNotEmpty() &&
                it.second.sig.isNotEmpty()
        }
    }

    /**
     * With nowMs at day 100, at = day 70 passes (exactly MAX_AGE_MS), day 101 passes the one-day
     * skew, and day 102 fails.
     */
    fun ok(
        c: Claim,
        oldSignKey: String,
        speaks: (String) -> Boolean,
        nowMs: Long,
        verify: (ByteArray, String, String) -> Boolean = MeshCard::verify,
    ): Boolean =
        c.old != c.now &&
            oldSignKey.isNotEmpty() &&
            speaks(c.now) &&
            c.at <= nowMs + DAY &&
            nowMs - c.at <= MAX_AGE_MS &&
            verify(bytes(c.old, c.now, c.at), c.sig, oldSignKey)

    /** Ids other than mine on cards that carry my sign key, each mapped to that key. */
    fun olds(
        myId: String,
        myPub: String,
        cards: List<JSONObject>,
    ): Map<String, String> =
        if (myPub.isEmpty()) {
            emptyMap()
        } else {
            cards.mapNotNull { o ->
                val id = o.optString("account").ifEmpty { if (o.optBoolean("guest")) o.optString("gid") else "" }
                if (id.isEmpty() || id == myId || o.optString("sign_key") != myPub) null else id to myPub
            }.toMap()
        }
}
