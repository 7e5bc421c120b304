package com.talnezo.app.mesh

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

// Gateway and media-relay logic of the MeshCore object: answering a peer's request to take in
// or pass on a media clip, sending a clip in parts, listing what is held, and asking peers for
// media we lack.
object MeshCore {

    @Volatile private var app: Context? = null
    @Volatile private var station: Boolean = false
    private val ID = Regex("^[A-Za-z0-9_-]{22}$")

  @Volatile private var hold: MeshHold = MeshHold.phone()
    // when we last asked a peer for a clip of our own store, by id
    private val askedAt = ConcurrentHashMap<String, Long>()
    // clips we asked for to carry for others: id to when we asked
    private val carrying = ConcurrentHashMap<String, Long>()
    // peers waiting for a clip we carry but do not hold yet: id to endpoint ids
    private val waiting = ConcurrentHashMap<String, MutableSet<String>>()

    // a peer wants the parts of a clip it lacks, or reports that it has the whole clip ("done")
    private fun gwWantIn(a: Context, ep: Ep, o: JSONObject) {
        val id = o.optString("id")
        // Wants are ignored unless gateway media relay is on and the id is exactly 22 URL-safe
        // base64 characters.
        if (!MeshMedia.viaGateway(false, station) || !ID.matches(id)) return
        val store = MeshStore.get(a)
        // A non-integer entry in "have" becomes -1 instead of failing the whole list.
        val have = o.optJSONArray("have")?.let { ja -> List(ja.length()) { ja.optInt(it, -1) } } ?: emptyList()
        if (mineItem(store, id) != null) {
            if (o.optBoolean("done", false)) {
                if (!ep.gw) {
                    ml("media in ${id.take(6)} ok at ${epName(ep)}")
                    // a recipient, not a gateway, has the whole clip: mark it for that recipient
                    val rwp = ep.peer
                    // Without a known peer and peer id, no recipient can be marked, so nothing is
                    // recorded.
                    if (rwp != null) { val rcid = rwp.id
                    if (rcid != null && store.edit { j ->
                        j.optJSONArray("mine")?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } }
                            ?.firstOrNull { it.optString("id") == id }?.let { rc ->
                            val rcp = rc.optJSONObject("recips")?.optJSONObject(rcid) ?: return@edit false
                            // media_at is stamped only once, so the log, settleMedia and meshMedia
                            // event run on the first "done" from that recipient and not on
                            // repeats.
                            if (rcp.has("media_at")) return@edit false
                            rcp.put("media_at", System.currentTimeMillis()); true
                        } ?: false
                    }) {
                        store.log("mesh: media handed over ${id.take(6)}")
                        settleMedia(store, id)
                        emit("meshMedia", JSONObject().put("id", id))
                    } }
                }
                else if (store.edit { j ->
                    j.optJSONArray("mine")?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } }
                        ?.firstOrNull { it.optString("id") == id }?.let {
                        // gw_at is stamped only once, so later "done" reports from gateways change
                        // nothing and log nothing.
                        if (it.has("gw_at")) return@edit false
                        it.put("gw_at", System.currentTimeMillis()); true
                    } ?: false
                }) { store.log("mesh: media handed to a gateway ${id.take(6)}")
                ml("gw media: ${id.take(6)} the gateway has it") }
            } else {
                val clip = store.media(id)
                if (clip != null && MeshMedia.partsOf(clip.size) != 0)
                    sendParts(ep, id, clip, MeshMedia.sha(clip), have)
            }
        } else if (!o.optBoolean("done", false)) {
            val h = MeshGateway.hold(a)
            // A received clip is served from our own store only when the gateway hold lacks it.
            // Otherwise the held copy and its recorded sha256 are used.
            if (!h.has(id) && gotItem(store, id) != null) {
                val clip = store.media(id)
                if (clip != null && MeshMedia.partsOf(clip.size) > 0)
                    sendParts(ep, id, clip, MeshMedia.sha(clip), have)
                return
            }
            val withheld = h.get(id) ?: run {
                // A peer is queued only for ids we asked to carry. A want for any other unknown id
                // is dropped without reply.
                if (carrying.containsKey(id)) {
                    waiting.getOrPut(id) { Collections.synchronizedSet(HashSet()) }.add(ep.id)
                    ml("media want ${id.take(6)} from ${epName(ep)}: not here yet, handed on when it comes")
                }
                return
            }
            val meta = h.meta(id) ?: return
            val src = meta.optString("sha256") ?: return
            if (MeshMedia.partsOf(withheld.size) != 0) sendParts(ep, id, withheld, src, have)
        }
    }

    private fun epName(ep: Ep) = MeshAsk.base(ep.name).take(10)

    // sends the parts the peer lacks, stopping at the first one that does not go
    private fun sendParts(ep: Ep, id: String, clip: ByteArray, sha: String, have: List<Int>) {
        val n = MeshMedia.partsOf(clip.size)
        val to = device(ep)
        // Stops at the first part that fails to send. The rest go out when the peer sends a new
        // want listing its "have".
        for (i in MeshMedia.missing(n, have)) {
            if (!transmit(to, MeshMedia.gwPart(id, i, n, MeshMedia.slice(clip, i), clip.size, sha))) {
                ml("media part ${id.take(6)} ${i + 1}/$n to ${epName(ep)} did not go"); return
            }
            ml("media part ${id.take(6)} ${i + 1}/$n to ${epName(ep)}")
        }
    }

    // ids of clips we can serve: held for others, then our own and received ones whose media is here
    private fun hasNow(a: Context): org.json.JSONArray {
        val store = MeshStore.get(a)
        fun ids(key: String) = store.read { j ->
            j.optJSONArray(key)?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("id") }
            } ?: emptyList()
        }.reversed().filter { store.hasMedia(it) }
        // Held clips come first, then our own, then received, each store list newest first.
        return MeshMedia.hasList(MeshGateway.hold(a).all() + ids("mine") + ids("got"))
    }

    // asks a peer for a clip to carry for others, unless the gateway hold has it already
    private fun carryFrom(ep: Ep, id: String) {
        val a = app ?: return
        if (!ID.matches(id) || MeshGateway.hold(a).has(id)) return
        carrying[id] = System.currentTimeMillis()
        // past 500 entries, forget asks older than a day
        if (carrying.size > 500) {
            // 86_400_000 ms is 24 h. The id just added has a fresh stamp and is never removed
            // here.
            carrying.entries.removeAll { System.currentTimeMillis() - it.value > 86_400_000L }
        }
        ml("media want ${id.take(6)} to ${epName(ep)}")
        transmit(device(ep), MeshMedia.gwWant(id, MeshGateway.hold(a).partsHave(id)))
    }

    // asks a peer for the missing parts of a clip of our own store
    private fun carryAsk(ep: Ep, id: String) {
        val a = app ?: return
        val store = MeshStore.get(a)
        if (!ID.matches(id) || store.hasMedia(id)) return
        askedAt[id] = System.currentTimeMillis()
        ml("media want ${id.take(6)} to ${epName(ep)}")
        transmit(device(ep), MeshMedia.gwWant(id, store.partsHave(id)))
    }

    // asks the peer for the clips it has that we lack
    private fun askHas(ep: Ep, has: org.json.JSONArray) {
        val a = app ?: return
        val store = MeshStore.get(a)
        val now = System.currentTimeMillis()
        // items whose media is not here, not deleted and at most 7 days old
        val knownItems = ArrayList<JSONObject>()
        for (key in listOf("got", "mine")) knownItems.addAll(store.read {
            it.optJSONArray(key)?.let { arr -> (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i) } }
                ?: emptyList()
        })
        val perm = ArrayList<JSONObject>()
        for (e in knownItems)
            if (MeshMedia.has(e.optJSONObject("body")) && !e.optBoolean("deleted", false) &&
                now - e.optLong("at", 0) <= 604_800_000L) {
                val id = e.optString("id")
                if (!store.hasMedia(id)) perm.add(e)
            }
        for (id in MeshMedia.askFrom(has, perm.map { it.optString("id") })) {
            // at most one ask per id every 20 s
            if (now - (askedAt[id] ?: 0L) < 20_000L) continue
            carryAsk(ep, id)
        }
    }


}
