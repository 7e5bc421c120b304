package com.talnezo.app.mesh

import android.content.Context
import com.talnezo.app.pages.PagePlan
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object MeshCore {
    /**
     * Page and body ids must be exactly 22 characters of letters, digits, '_' or '-'; anything
     * else is rejected as "bad".
     */
    private val ID = Regex("^[A-Za-z0-9_-]{22}$")
    private val eps = ConcurrentHashMap<String, Ep>()
    /**
     * One thread, so gateway media pushes run one at a time, in the order queued.
     */
    private val work: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile private var hold = MeshHold.phone()

    fun send(a: Context, env: JSONObject, meta: JSONObject, media: ByteArray?): JSONObject {
        val s = MeshStore.get(a); val now = System.currentTimeMillis()
        val t = env.optString("t"); val pageId = env.optString("id"); val st = env.optString("st")
        // A delete is handled before the general check below, which accepts only pages and
        // "gotit"/"reply" statuses.
        if (t == "st" && st == "deleted" && ID.matches(pageId)) return deleteNearby(a, pageId, meta)
        if (!ID.matches(pageId) || (t != "page" && !(t == "st" && st in setOf("gotit", "reply"))))
            return JSONObject().put("error", "bad")
        // Default expiry is a week: 7 * 86,400,000 = 604,800,000 ms after now. A caller-set "exp"
        // is kept.
        if (!env.has("exp")) env.put("exp", now + 7 * 86400000L)
        val json = env.toString()
        // The size is measured before the card, "sig" and "fwd" are added, so the sent envelope
        // can be a little larger than 32 KB.
        if (json.toByteArray().size > 32 * 1024) return JSONObject().put("error", "too_long")
            .put("message", "This page is too long to go to nearby phones.")
        // The card replaces "from" only when both carry the same non-empty account.
        card(a)?.let { cd -> cd.optJSONObject("card")?.let { c ->
            if (c.optString("account").isNotEmpty() && c.optString("account") == env.optJSONObject("from")?.optString("account"))
                env.put("from", c).put("sig", cd.optString("sig"))
        } }
        // "fwd" is set before signing, so the signer sees it.
        env.put("fwd", 1); MeshSign.sign(env)
        // Warn when the card's signing key does not match the key this install signed with.
        env.optJSONObject("from")?.let { from ->
            val key = from.optString("sign_key")
            if (key.isNotEmpty() && !MeshSign.verify(env, key)) {
                val who = if (from.optBoolean("guest", false)) "guest " + from.optString("gid").take(6)
                    else "account " + from.optString("account").take(6)
                ml("my " + t + " " + pageId.take(6) + ": signed with this install's key, but its card (" + who +
                    ") says key " + key.take(10) + ", this install " + (MeshSign.pub() ?: "").take(10) +
                    ": others will drop it")
            }
        }
        // A "gotit" has no body of its own, so it gets a fresh one with a new id.
        val body = if (t == "page" || st == "reply") env.optJSONObject("body") else
            JSONObject().put("kind", "gotit").put("id", PagePlan.newId())
        val bodyId = body?.optString("id").orEmpty()
        if (body == null || !ID.matches(bodyId)) return JSONObject().put("error", "bad")
        val kind = body.optString("kind")
        // Checked before the item is stored, so a rejected send leaves nothing in "mine".
        limit(s, now, body.optBoolean("urgent", false), meta)?.let { return it }
        val recipients = JSONObject().apply {
            val arr = meta.optJSONArray("recips") ?: JSONArray()
            // Recipient ids become keys, so duplicates collapse and empty ones are skipped.
            for (i in 0 until arr.length()) { val id = arr.optString(i); if (id.isNotEmpty()) put(id, JSONObject()) }
        }
        if (recipients.length() == 0) return JSONObject().put("error", "bad")
        val item = JSONObject().put("id", bodyId).put("env", env).put("body", body).put("kind", kind)
            .put("path", meta.optString("path", "")).put("conv", meta.optString("conv", ""))
            .put("at", now).put("urgent", body.optBoolean("urgent", false)).put("recips", recipients).put("st", t == "st")
            .put("labels", meta.optJSONObject("labels") ?: JSONObject()).put("label", meta.optString("label", ""))
        if (t == "st") item.put("reply_to", pageId)
        val local = NearbyPlan.nearbyOnly(false, meta.optBoolean("local", false))
        if (local) item.put("local", true)
        // Stored before delivery, so later rate checks count this send even if no peer is reached.
        s.edit { s.arr(it, "mine").put(item) }
        if (media != null && MeshMedia.has(body) && MeshMedia.partsOf(media.size) > 0) {
            s.putMedia(bodyId, media)
            // Connected gateways get the media right away.
            eps.values.filter { it.connected && it.gw }.forEach { g -> work.execute { gwMedia(g) } }
        }
        if (t == "st") answered(s, pageId, now)
        // sent = peers this page reached directly.
        var sent = 0
        recipients.keys().forEach { peer -> val ep0 = connected(peer)
            // A page counts as sent only when handed to a connected peer; otherwise it is sprayed.
            // Statuses are always queued and count when the peer is connected.
            if (t == "page") { if (ep0 != null && toDevices(s, bodyId, peer, env)) sent++ else spray(env, null, null) }
            else { val dev = s.peer(peer)?.id ?: peer; stTo(a, dev, pageId, st, if (st == "reply") body else null); if (ep0 != null) sent++ } }
        if (t == "page") s.log("mesh: page $pageId ${hold.sentWord(sent)}")
        tellState(a)
        val result = JSONObject().put("ok", true).put("sent", sent).put("id", bodyId)
        return result
    }

    /** Marks one of this phone's pages deleted and tells its recipients. */
    private fun deleteNearby(a: Context, id: String, meta: JSONObject): JSONObject {
        val s = MeshStore.get(a)
        // Keep only a stub of the body and drop the stored bytes.
        val peers = s.edit { root ->
            val mine = root.optJSONArray("mine") ?: return@edit emptyList<String>()
            for (i in 0 until mine.length()) {
                val it = mine.optJSONObject(i) ?: continue
                if (it.optString("id") != id) continue
                // Stored recipients are merged with the caller's list below, deduplicated.
                val out = buildList { it.optJSONObject("recips")?.let { r -> r.keys().forEach { k -> add(k) } } }
                it.put("deleted", true).put("body", JSONObject().put("id", id).put("kind", it.optString("kind", "text")))
                it.optJSONObject("env")?.remove("body")
                return@edit out
            }
            emptyList()
        }
        s.dropMedia(id)
        var sent = 0
        (meta.optJSONArray("recips")?.let { (0 until it.length()).map { i -> it.optString(i) }.filter { it.isNotEmpty() } } ?: emptyList<String>())
            .plus(peers).distinct().forEach { peer -> if (connected(s.peer(peer)?.id ?: peer) != null) sent++
                stTo(a, s.peer(peer)?.id ?: peer, id, "deleted") }
        s.log("mesh: page ${id.take(6)} deleted for everyone")
        tellState(a)
        return JSONObject().put("ok", true).put("sent", sent).put("id", id)
    }

    private fun answered(s: MeshStore, id: String, now: Long) = s.edit { root ->
        root.optJSONArray("got")?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.filter { it.optString("id") == id }
            .forEach { it.takeIf { c -> !c.has("answered_at") }?.put("answered_at", now); it.takeIf { c -> !c.has("seen_at") }?.put("seen_at", now) } }
    }

    /** Caps pages per hour: 60 in all, and 6 urgent ones per recipient. */
    private fun limit(s: MeshStore, now: Long, urgent: Boolean, meta: JSONObject): JSONObject? {
        val mine = s.read { it.optJSONArray("mine")?.let { a -> (0 until a.length()).mapNotNull(a::optJSONObject) } ?: emptyList() }
        // Every stored item counts, statuses and deleted pages included.
        if (mine.count { now - it.optLong("at") < 3_600_000 } >= 60) return JSONObject().put("error", "rate")
            .put("message", "You sent 60 pages in the last hour. Wait a little and try again.")
        // The urgent cap is counted per recipient.
        if (urgent) meta.optJSONArray("recips")?.let { r -> for (i in 0 until r.length()) { val p = r.optString(i)
            val n = mine.count { m -> m.optBoolean("urgent") && now - m.optLong("at") < 3_600_000 &&
                m.optJSONObject("recips")?.has(p) == true }
            // The first recipient over the cap stops the whole send.
            if (n >= 6) return JSONObject().put("error", "rate").put("message", "You sent ${meta.optString("label", "them")} 6 urgent pages in the last hour. Send a normal page, or wait a little.") } }
        return null
    }

    /** This phone's own sent item with the given id, if any. */
    private fun mineItem(s: MeshStore, id: String) = s.read { it.optJSONArray("mine")?.let { a -> (0 until a.length()).mapNotNull(a::optJSONObject).firstOrNull { p -> p.optString("id") == id } } }
    private fun boosted(s: MeshStore, id: String) = mineItem(s, id)?.optBoolean("boost", false) == true

    fun boostWaiting(a: Context): Int {
        val now = System.currentTimeMillis()
        return MeshStore.get(a).read { it.optJSONArray("mine")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.count {
                // Counts boosted items under 24 hours old, not marked "srv", with at least one
                // recipient lacking "delivered_at". A missing "at" reads as 0 and is never
                // counted.
                it.optBoolean("boost", false) && !it.optBoolean("srv", false) && now - it.optLong("at", 0) < 86_400_000 &&
                    it.optJSONObject("recips")?.let { r -> r.keys().any { k -> r.optJSONObject(k)?.has("delivered_at") != true } } == true } } ?: 0 }
    }

}
