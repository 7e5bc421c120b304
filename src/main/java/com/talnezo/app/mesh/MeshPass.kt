package com.talnezo.app.mesh

import org.json.JSONArray
import org.json.JSONObject

/**
 * Envelope types this build does not know pass through the mesh as opaque
 * envelopes: they are keyed, checked and forwarded, never read.
 */
object MeshPass {

    /** Types this build handles itself; these are never pass-through. */
    val KNOWN = setOf("page", "st", "done", "find", "found")

    /** Short-lived link frames; never pass-through. */
    private val LINK = setOf("hello", "have", "want", "part", "ping", "pong")

    /** Only envelopes marked fwd:1 pass through. */
    fun fwd(o: JSONObject) = o.optInt("fwd", 0) == 1

    /** A forwardable type this build does not know. */
    fun unknown(o: JSONObject): Boolean {
        // An empty or missing "t" is never treated as an unknown type, and an unknown type still
        // needs fwd:1 to count.
        val t = o.optString("t")
        return t.isNotEmpty() && t !in KNOWN && t !in LINK
            && !MeshChirp.isChirp(t) && fwd(o)
    }

    private fun srv(o: JSONObject) = o.optBoolean("srv", false)

    /** Dedup identity: type + id + author ("srv" for server envelopes). */
    fun keyOf(o: JSONObject): String? {
        if (!unknown(o)) return null
        val id = o.optString("id")
        if (id.isEmpty()) return null
        // A server envelope uses "srv" as its author; otherwise the account is used, falling back
        // to the gid when the account is empty.
        val author = if (srv(o)) "srv"
            else o.optJSONObject("from")?.let { it.optString("account").ifEmpty { it.optString("gid") } } ?: ""
        // An envelope with no author gets no key, so ok rejects it.
        if (author.isEmpty()) return null
        // For example, t "x1", id "a" and account "acc" give "x:x1:a|acc".
        return "x:${o.optString("t")}:$id|$author"
    }

    /** Intake check for pass-through envelopes: hops, expiry, size and signature. */
    fun ok(o: JSONObject, now: Long, exp: Long, maxHops: Int,
           srvOk: (JSONObject) -> Boolean = { MeshCard.srvOk(it) }): Boolean {
        keyOf(o) ?: return false
        val hops = o.optInt("hops", 0)
        // Expiry is strict: an envelope with exp equal to now is still accepted.
        if (hops < 0 || hops > maxHops || exp < now) return false
        // The limit counts the UTF-8 bytes of the whole serialized envelope, not its characters.
        if (o.toString().toByteArray(Charsets.UTF_8).size > MeshCore.MAX_BYTES) return false
        return if (srv(o)) srvOk(o)
               else MeshCard.check(o.optJSONObject("from"), o.optString("sig", ""), now) != null
    }

    /** Whether an envelope may go up: never one of our own, only from a signed
     *  account (or, for chirps, a guest with a gid from "pagerr"), and never
     *  when it is addressed to a guest. */
    fun uploadable(e: JSONObject, me: String, chirp: Boolean = false): Boolean {
        // With an empty me this check is skipped.
        if (me.isNotEmpty() && e.optJSONObject("from")?.optString("account") == me) return false
        val t = e.optString("t")
        val from = e.optJSONObject("from")
        val signed = from != null && (
            (!from.optBoolean("guest", false) && from.optString("account").isNotEmpty()) ||
            (chirp && from.optBoolean("guest", false) && from.optString("ed") == "pagerr" &&
                from.optString("gid").isNotEmpty()))
        if (!MeshRoute.mayGoUp(e.optInt("nn", 0) == 1, false)) return false
        // && binds tighter than ||, so a server envelope is excluded for st and unknown types but
        // not for page.
        if (!((t == "page" || t == "st" && !srv(e) || unknown(e) && !srv(e)) && signed)) return false
        // With no body or no "to" array there is no guest recipient to block on.
        val to = e.optJSONObject("body")?.optJSONArray("to") ?: return true
        return (0 until to.length()).none { to.optString(it).startsWith("guest:") }
    }

    /** Share offer check: only server envelopes that pass srvOk are taken;
     *  page and st envelopes also need a signed, non-guest author. */
    fun takeable(o: JSONObject, now: Long,
                 srvOk: (JSONObject) -> Boolean = { MeshCard.srvOk(it) }): Boolean {
        val t = o.optString("t")
        if (!unknown(o) && t !in setOf("page", "st")) return false
        if (!srv(o) || !srvOk(o)) return false
        // Unknown server envelopes need only srvOk; the author check below applies to page and st.
        if (unknown(o)) return true
        val peer = MeshCard.check(o.optJSONObject("from"), o.optString("sig", ""), now)
        return peer != null && !peer.guest
    }

    private fun strings(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { arr.optString(it) }
    }

    /** Keys a result reports as done or skipped. */
    fun letGo(res: JSONObject?): Set<String> =
        (strings(res?.optJSONArray("done")) + strings(res?.optJSONArray("skipped"))).toSet()
}
