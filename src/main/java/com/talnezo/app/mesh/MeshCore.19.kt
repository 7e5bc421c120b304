package com.talnezo.app.mesh

import android.content.Context
import com.talnezo.app.pages.PageCore
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

object MeshCore {

    private val ID = Regex("^[A-Za-z0-9_-]{22}$")

    @Volatile private var station: Boolean = false

    /** Does this mesh record name a guest in its labels or in its recipients? */
    private fun toGuest(x: JSONObject): Boolean {
        // This forEach is inline, so the return exits toGuest itself.
        x.optJSONObject("labels")?.keys()?.asSequence()?.forEach {
            if (it.startsWith("guest:")) return true
        }
        x.optJSONObject("body")?.optJSONArray("to")?.let {
            for (i in 0 until it.length()) if (it.optString(i).startsWith("guest:")) return true
        }
        return false
    }

    /**
     * Moves a guest onto their account: re-ids the stored records that name the guest and, unless
     * [self], also their allow, met, peer and alias entries. Logs one line, uploads when online and
     * returns the number of own records touched; 0 when an id or the label is missing.
     */
    fun adopt(context: Context, gid: String, account: String, label: String, self: Boolean, peer: JSONObject?,
              keys: JSONObject, oldLabel: String = ""): Int {
        if (gid.isEmpty()) return 0
        // Without oldLabel the guest id must be exactly 22 letters, digits, underscores or dashes.
        // With an oldLabel, any non-empty gid is accepted.
        if (oldLabel.isEmpty() && !ID.matches(gid)) return 0
        if (account.isEmpty() || label.isEmpty()) return 0
        val store = MeshStore.get(context)
        // how the stored records name the guest
        val conv = if (oldLabel.isEmpty()) "guest:$gid" else oldLabel
        // thread id toward this person
        fun convFor(me: String) = if (peer != null && peer.optBoolean("guest")) "guest:$account"
            else MeshCard.convOf(me, account)
        val me0 = if (self) account else store.myId()

        var n = 0
        store.edit { s ->
            s.optJSONArray("mine")?.let { mine ->
                for (i in 0 until mine.length()) {
                    val m = mine.optJSONObject(i) ?: continue
                    val recips = m.optJSONObject("recips") ?: continue
                    // For a signup ([self]), every own record with recipients is rewritten.
                    // Otherwise only records whose recipients include the guest id are rewritten.
                    if (!self && !recips.has(gid)) continue
                    // The guest's recipient value moves under the account key, so the guest key
                    // never survives next to it.
                    if (recips.has(gid)) { recips.put(account, recips.get(gid)); recips.remove(gid) }
                    m.optJSONObject("labels")?.let { if (it.has(conv)) { it.remove(conv); it.put(label, account) } }
                    m.optJSONObject("body")?.optJSONArray("to")?.let { t ->
                        for (j in 0 until t.length()) if (t.optString(j) == conv) t.put(j, label)
                    }
                    m.optJSONObject("body")?.optJSONArray("keys")?.let { k ->
                        for (j in 0 until k.length()) {
                            val r = k.optJSONObject(j) ?: continue
                            if (r.optString("email") != conv) continue
                            val real = keys.optJSONObject(m.optString("id"))
                            // Takes a copy of the key entry from [keys] for this record id, made
                            // through its string form, so later edits to either side stay apart.
                            // Without one, only the email is relabelled.
                            if (real != null) k.put(j, JSONObject(real.toString())) else r.put("email", label)
                        }
                    }
                    if (m.optString("label") == conv) m.put("label", label)
                    // re-derive the thread id from the first recipient; a record already on the
                    // thread of a guest id keeps it
                    val other = recips.keys().asSequence().firstOrNull() ?: ""
                    // A record keeps its thread if its first recipient is id-shaped and its thread
                    // is already "guest:" plus that recipient. Records without recipients keep
                    // their thread too.
                    if (other.isNotEmpty() && (!ID.matches(other) || m.optString("conv") != "guest:$other"))
                        // Example: if the first recipient is now the account, the thread is
                        // "guest:<account>" when the peer is flagged guest. Otherwise it is
                        // derived from our id and the account.
                        m.put("conv", if (other == account) convFor(me0) else MeshCard.convOf(me0, other))
                    // Counts every record that reached this point, even if no field actually
                    // changed.
                    n++
                }
            }
            s.optJSONArray("got")?.let { c ->
                for (i in 0 until c.length()) {
                    val m = c.optJSONObject(i) ?: continue
                    val from = m.optJSONObject("from") ?: continue
                    val him = from.optString("id")
                    // Received records from the guest are replaced only when a peer card is given.
                    // That card is copied and stamped with the guest's met value.
                    if (!self && him == gid && peer != null) {
                        m.put("from", JSONObject(peer.toString()).put("met", store.met(gid)))
                        m.put("label", label)
                        m.put("conv", convFor(me0))
                    } else if (self && !from.optBoolean("guest")) {
                        // re-derive the thread id from our id and the sender
                        if (him.isNotEmpty()) m.put("conv", MeshCard.convOf(me0, him))
                    }
                }
            }
            if (!self) {
                // move the guest's allow entries to the account and queue their state again
                s.optJSONArray("allow")?.let { c ->
                    for (i in 0 until c.length()) {
                        val g = c.optJSONObject(i) ?: continue
                        if (g.optString("account") != gid) continue
                        g.put("account", account).put("email", label)
                        val gs = g.optString("state")
                        // Only these three states are queued again. Other entries move to the
                        // account without being queued.
                        if (gs in setOf("allowed", "never_urgent", "blocked"))
                            store.arr(s, "allowq").put(JSONObject().put("email", label).put("state", gs))
                    }
                }
                s.optJSONObject("met")?.let { if (it.has(gid)) { it.put(account, it.get(gid)); it.remove(gid) } }
                s.optJSONObject("peers")?.remove(gid)
                // drop queued aliases for the old id
                s.optJSONArray("aliasq")?.let { q ->
                    for (i in q.length() - 1 downTo 0) if (q.optJSONObject(i)?.optString("old") == gid) q.remove(i) }
            }
        }
        store.log(if (oldLabel.isNotEmpty()) "mesh: one person again ($n pages)"
            else "mesh: guest ${if (self) "signed up" else "found"} ($n pages)")
        // Upload is skipped offline, but tellState still runs.
        if (MeshService.online(context)) upload(context)
        tellState(context)
        return n
    }

    /** Rewrites the key entries of [body] to the member emails of the record's conversation on [base]. */
    @Throws(JSONException::class)
    private fun relabel(context: Context, base: String, x: JSONObject, body: JSONObject) {
        val labels = x.optJSONObject("labels") ?: return
        // Only threads with an id-shaped conv are looked up. Otherwise the keys are left
        // unchanged.
        val conv = x.optString("conv").takeIf { ID.matches(it) } ?: return
        val members = PageCore.http(context, "GET", "$base/conv/$conv").json
            ?.optJSONObject("conv")?.optJSONArray("members") ?: return
        val emails = (0 until members.length()).mapNotNull { members.optJSONObject(it) }
            .associate { it.optString("account") to it.optString("email") }
        body.optJSONArray("keys")?.let { k ->
            for (i in 0 until k.length()) {
                val r = k.optJSONObject(i) ?: continue
                // Key emails are looked up as labels, and each label gives an account. A missing
                // account or empty email leaves the entry unchanged.
                emails[labels.optString(r.optString("email"), "")]?.takeIf { it.isNotEmpty() }
                    ?.let { r.put("email", it) }
            }
        }
    }

    // error code answered for a duplicate
    private fun duplicate(code: Int) = code == 8003

    private fun pageWants() {}

    // no-op in this build
    fun altIn(context: Context, claim: MeshAlt.Claim, speaks: (String) -> Boolean, via: String) {}

    // no-op in this build
    fun chirpWant(ids: List<String>, why: String, fresh: Boolean) {}

    // no-op in this build
    fun chirpWantEp(epId: String, why: String) {}

    // always false in this build
    fun chirpWifi(epId: String): Boolean = false

    private class Ep(val id: String, @Volatile var name: String) {
        @Volatile var connected = false
        @Volatile var peer: MeshCard.Peer? = null
        @Volatile var sentCard = false
        @Volatile var asked = 0L
        @Volatile var io = 0L
        @Volatile var station = false
        @Volatile var aw: MeshAware.Link? = null
        @Volatile var link = "bt"
        @Volatile var place = ""
        @Volatile var rx = 0L
        @Volatile var pingAt = 0L
        @Volatile var tfails = 0
        @Volatile var tx = 0L
        @Volatile var warmAt = 0L
        @Volatile var out = false
        @Volatile var up = false
        @Volatile var medium = "bt"
        @Volatile var upAt = 0L
        @Volatile var dev = ""
        @Volatile var own = false
        @Volatile var dis = false
        @Volatile var gw = false
        @Volatile var has: Set<String> = emptySet()
    }

    private class Out(val eid: String, val undo: (() -> Unit)?)

    private class Rs(val key: String, val link: String) {
        @Volatile var rx = 0L
        val sent = ArrayDeque<Pair<Int, Long>>()
        val rtt = ConcurrentHashMap<Int, Long>()
        @Volatile var name = ""
        @Volatile var model = ""
    }

}
