package com.talnezo.app.mesh

import android.content.Context
import android.util.Log
import com.talnezo.app.pages.PageCore
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

object MeshCore {

    /**
     * Clip ids must be exactly 22 characters from A-Z, a-z, 0-9, '_' and '-'; parts with any other
     * id are ignored.
     */
    private val ID = Regex("^[A-Za-z0-9_-]{22}$")

    /** Endpoints, keyed by name. */
    private val eps = ConcurrentHashMap<String, Ep>()

    @Volatile
    private var hold = MeshHold.phone()

    @Volatile
    private var station = false

    /** Clips (by id) we are carrying on. */
    private val carrying = ConcurrentHashMap<String, Long>()

    /** Endpoints waiting for a clip, by clip id; they get its parts once it lands in our hold. */
    private val waiting = ConcurrentHashMap<String, Set<String>>()

    /** My own items waiting to go up; upOwnNow drains this list. */
    private val ownUp: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    /**
     * A single thread, so upOwnNow runs never overlap.
     */
    private val upEx: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    /** Set while an upload pass runs. */
    @Volatile
    private var uploading = false

    /**
     * A part is tried in order as a clip of an item we received, then of one of our own, and only
     * then as a clip to carry on.
     */
    private fun gwPartIn(a: Context, ep: Ep, o: JSONObject) {
        val id = o.optString("id")
        if (!MeshMedia.viaGateway(false, station) || !ID.matches(id)) return
        val s = MeshStore.get(a)
        // A part of the clip of an item we received.
        gotItem(s, id)?.let { first ->
            if (!s.hasMedia(id)) {
                val note = MeshMedia.noteFor(noteOf(a, first), first.optJSONObject("env"), o) ?: return
                val n = note.optInt("bytes")
                val of = o.optInt("of", 0)
                // The part count must match the size in the note, so a part claiming a different
                // split never mixes into stored parts.
                if (of != MeshMedia.partsOf(n)) return
                val part = MeshMedia.partOk(o.optInt("n", -1), of, o.optString("b")) ?: return
                ml("media part ${id.take(6)} ${o.optInt("n") + 1}/$of from ${epName(ep)}")
                s.putPart(id, o.optInt("n"), part)
                // Once every part is in, the join is checked against the note's size and sha256; a
                // failed check drops the stored clip so it can be fetched again.
                if (s.partsHave(id).size >= of) {
                    val blob = s.parts(id, of)?.let { MeshMedia.join(it, note.optInt("bytes"), note.optString("sha256")) }
                    if (blob != null && s.putMedia(id, blob)) {
                        ml("media in ${id.take(6)} ok")
                        s.log("mesh: media in ${id.take(6)} (through ${if (ep.gw) "a gateway" else "a relay"})")
                        // Every index is listed back with the flag set, the same answer sent when
                        // the hold already has the clip.
                        transmit(device(ep), MeshMedia.gwWant(id, (0 until of).toList(), true))
                        emit("meshMedia", JSONObject().put("id", id))
                    } else { s.dropMedia(id); ml("media in ${id.take(6)} bad sha"); s.log("mesh: media ${id.take(6)} did not check out") }
                }
            }
            return
        }
        // A part of the clip of one of my own items, coming back to us.
        mineItem(s, id)?.let { mine ->
            if (!s.hasMedia(id)) {
                val of = o.optInt("of", 0)
                val bytes = o.optInt("bytes", 0)
                // For our own clip, the size and sha256 come from the part itself, not from a
                // note.
                val sha = o.optString("sha256"); if (sha.isEmpty()) return
                if (of != MeshMedia.partsOf(bytes)) return
                val part = MeshMedia.partOk(o.optInt("n", -1), of, o.optString("b")) ?: return
                s.putPart(id, o.optInt("n"), part)
                if (s.partsHave(id).size >= of) {
                    val blob = s.parts(id, of)?.let { MeshMedia.join(it, bytes, sha) }
                    if (blob != null && s.putMedia(id, blob)) { ml("media in ${id.take(6)} ok (my own, back from ${epName(ep)})")
                        emit("meshMedia", JSONObject().put("id", id)) }
                    else { s.dropMedia(id); ml("media in ${id.take(6)} bad sha") }
                }
            }
            return
        }
        // Otherwise hold the clip to carry it on, when we are a gateway or already carrying it.
        val gateway = MeshGateway.active(a)
        val carrier = gateway != null
        val held = carrying.containsKey(id)
        if (!carrier && !held) return                       // not ours, not one of ours
        val h = MeshGateway.hold(a)
        // The clip is already held whole, so the sender gets the same full answer as after a
        // completed join.
        if (h.has(id)) { transmit(device(ep), MeshMedia.gwWant(id, (0 until o.optInt("of", 0)).toList(), true)); return }
        val of = o.optInt("of", 0)
        val bytes = o.optInt("bytes", 0)
        val sha = o.optString("sha256")
        if (sha.isEmpty()) return
        if (of != MeshMedia.partsOf(bytes)) return
        val part = MeshMedia.partOk(o.optInt("n", -1), of, o.optString("b")) ?: return
        ml("media part ${id.take(6)} ${o.optInt("n") + 1}/$of from ${epName(ep)}")
        h.putPart(id, o.optInt("n"), part)
        val have = h.partsHave(id)
        if (have.size < of) {
            // Only on the last index with gaps left do we answer, listing the indexes held so the
            // sender can send the rest.
            if (o.optInt("n") == of - 1) transmit(device(ep), MeshMedia.gwWant(id, have))
            return
        }
        val blob = h.parts(id, of)?.let { MeshMedia.join(it, bytes, sha) }
        // The clip is held for upload while a gateway is active; otherwise it is held to relay on.
        if (blob == null || !h.put(id, blob, sha, if (carrier) "up" else "relay")) { h.drop(id); ml("media in ${id.take(6)} bad sha"); return }
        ml("media hold ${id.take(6)} ${blob.size}")
        s.log("mesh: carrying a clip ${if (carrier) "up " else "on "}${id.take(6)}")
        carrying.remove(id)
        transmit(device(ep), MeshMedia.gwWant(id, (0 until of).toList(), true))
        val w = waiting.remove(id)
        // A copy of the set is walked; waiters no longer connected get nothing and are not kept.
        w?.toList()?.forEach { name -> eps[name]?.takeIf { it.connected }?.let { sendParts(it, id, blob, sha, emptyList()) } }
        gateway?.upSoon()
    }

    /** Drop my own item's media once every recipient has both fetched and seen it. */
    private fun settleMedia(s: MeshStore, id: String) {
        if (!s.hasMedia(id)) return
        val me = mineItem(s, id) ?: return
        val recips = me.optJSONObject("recips") ?: return
        // With an empty recips object this is true, so the media is dropped at once.
        val done = recips.keys().asSequence().all { k ->
            val r = recips.optJSONObject(k) ?: return@all false
            r.has("media_at") && r.has("seen_at")
        }
        if (done) s.dropMedia(id)
    }

    /** One note's media to the page. */
    private fun clipUp(a: Context, base: String, x: JSONObject, s: MeshStore): Boolean {
        val id = x.optString("id")
        val body = x.optJSONObject("body")
        // With no media or no stored blob there is nothing to send, and the note counts as done.
        if (!MeshMedia.has(body)) return true
        val blob = s.media(id) ?: return true
        val r = PageCore.http(a, "PUT", "$base/$id/${MeshMedia.route(body)}", null, 15000, blob)
        return when {
            // 409, 404 and 413 are final too: the blob is dropped and the note counts as done. Any
            // other status keeps the blob for a later pass.
            r.status in 200..299 || r.status == 409 || r.status == 404 || r.status == 413 -> { s.dropMedia(id); true }
            else -> false
        }
    }

    // ----- my own uploads -----

    /** Queue our own item to go up through a gateway shortly. */
    private fun upOwn(a: Context, env: JSONObject) {
        val s = MeshStore.get(a)
        if (!NearbyPlan.upOwn(MeshService.online(a), station, s.guest(), env.optJSONObject("from")?.optBoolean("guest", false) ?: false, env.optBoolean("srv", false))) return
        // A copy, so later changes to env do not reach the queued item.
        ownUp += JSONObject(env.toString())
        // The 300 ms delay lets several calls share one batch; later runs find the list empty and
        // stop.
        upEx.schedule(Runnable {
            try { upOwnNow(a) } catch (e: Exception) { Log.w("AppMesh", "up own: ${e.message}") }
        }, 300L, TimeUnit.MILLISECONDS)
    }

    /** Send all queued own items in one go and report their ids. */
    private fun upOwnNow(a: Context) {
        // The copy and clear happen under the list's lock, so an item added meanwhile goes in the
        // next batch rather than being lost.
        val send: List<JSONObject>; synchronized(ownUp) { send = ownUp.toList(); ownUp.clear() }
        if (send.isEmpty()) return
        val n = (if (NearbyPlan.ownUpAsStation(MeshStore.get(a).stationOn)) MeshGateway.station(a) else MeshGateway.phone(a)).upOwn(send)
        emit("meshUp", JSONObject().put("n", n).put("ids", JSONArray(send.map { it.optString("id") })))
    }

    // ----- upload pending pages -----

    /** Run one upload pass at a time, on its own thread. */
    fun upload(a: Context) {
        if (uploading) return
        uploading = true
        Thread { try { uploadNow(a) } catch (e: Exception) { Log.w("AppMesh", "upload: ${e.message}") } finally { uploading = false } }.start()
    }

    private fun uploadNow(a: Context) {
        val s = MeshStore.get(a)
        val plan = s.plan(true)
        // Read as (relayService && !uploadOwn) || guest.
        if (plan.relayService && !plan.uploadOwn || s.guest()) return
        s.prune(System.currentTimeMillis())
        s.pruneMedia(System.currentTimeMillis())
        logRelayed(s)
        // Unless relaying is forced or wanted, clear what the relay holds.
        if (!plan.relayForced && !MeshService.wanted(a))
            MeshRelay.clear(a)
        val base = PageCore.view(a) + "/api/pages"
        val mine = s.read { o ->
            o.optJSONArray("mine")?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } } ?: emptyList()
        }
        val sent = mutableSetOf<String>()
        var n = 0
        for (x in mine) {
            if (!MeshService.online(a)) break
            // Nearby-only items and items for guests stay off the page.
            if (NearbyPlan.nearbyOnly(false, x.optBoolean("local", false)) || toGuest(x)) continue
            // A deleted item is only dropped from the queue.
            if (x.optBoolean("deleted") && !x.optBoolean("boost")) { sent += x.optString("id"); continue }
            // A boost goes up through boostUp; its media is dropped once it is up.
            if (x.optBoolean("boost")) {
                if (boostUp(a, base, x, s)) { sent += x.optString("id"); s.dropMedia(x.optString("id")) }
                continue
            }
            // A copy, so sent_at and nearby never get written into the stored item.
            val body = x.optJSONObject("body")?.toString()?.let { JSONObject(it) } ?: continue
            body.put("sent_at", x.optLong("at"))
            // Receipts gathered nearby go up with the item.
            val recips = JSONArray()
            x.optJSONObject("recips")?.let { rs ->
                rs.keys().forEach { k ->
                    val r = rs.optJSONObject(k) ?: return@forEach
                    // Only recipients with delivered_at go up; a missing seen_at or answered_at is
                    // sent as JSON null.
                    if (!r.has("delivered_at")) return@forEach
                    recips.put(JSONObject().put("account", k).put("delivered_at", r.optLong("delivered_at"))
                        .put("seen_at", if (r.has("seen_at")) r.optLong("seen_at") else JSONObject.NULL)
                        .put("answered_at", if (r.has("answered_at")) r.optLong("answered_at") else JSONObject.NULL))
                }
            }
            if (recips.length() > 0) body.put("nearby", recips)
            // An item with a path and keys is relabelled before it goes up.
            val url = x.optString("path", "")
            if (url.isNotEmpty() && body.has("keys")) relabel(a, base, x, body)
            val path = url
            val r = PageCore.http(a, "POST", base + path, body.toString(), 8000)
            // A page that went up (or was already there) is settled only once its clip is up too.
            if ((r.status !in 200..299 && r.status != 409) || clipUp(a, base, x, s)) {
                if (r.status in 200..299) {
                    sent += x.optString("id")
                    // Receipts don't count as uploaded pages
                    if (x.optString("kind") != "gotit") n++
                }
                else if (r.status == 409) sent += x.optString("id")
                else if (r.status == -1 || r.status == 401 || r.status == 0) break       // lost contact; keep the rest
                else if (r.status == 404 && url.isNotEmpty()) {
                    // Keep the item for a later pass.
                } else if (r.status == 429) {
                    // The server asks us to slow down; keep the item for a later pass.
                } else {
                    sent += x.optString("id"); s.log("mesh: page ${x.optString("id")} not uploaded (${r.status})")
                }
            }
        }
        // Entries are dropped by id from a fresh read, so items queued during the pass survive.
        if (sent.isNotEmpty()) s.edit { m ->
            m.optJSONArray("mine")?.let { arr ->
                m.put("mine", JSONArray((0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.filter { it.optString("id") !in sent }))
            }
        }
        // Then the allow queue, in order; stop at a fault so the rest stays for next time.
        val q = s.read { o ->
            o.optJSONArray("allowq")?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } } ?: emptyList()
        }
        var left = q.size
        for (x in q) {
            val r = PageCore.http(a, "PUT", base + "/allow", JSONObject().put("email", x.optString("email")).put("state", x.optString("state")).toString())
            // Any other status, 4xx included, counts as handled.
            if (r.status == -1 || r.status == 0 || r.status == 401 || r.status >= 500) break
            left--
        }
        if (left < q.size) s.edit { m ->
            val arr = s.arr(m, "allowq")
            // Only the handled head is dropped. Example: 5 queued with a fault on the 3rd gives
            // left = 3, so 2 are dropped and entries appended since then stay.
            m.put("allowq", JSONArray((0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.drop(q.size - left)))
        }
        if (n > 0) s.log("mesh: uploaded $n pages")
        tellState(a)
    }
}
