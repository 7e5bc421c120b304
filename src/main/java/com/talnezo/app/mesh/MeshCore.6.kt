package com.talnezo.app.mesh

import android.content.Context
import android.util.Log
import com.talnezo.app.chirp.ChirpNote
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.Payload
import org.json.JSONObject
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object MeshCore {

    // A Bluetooth payload in flight: the endpoint it went to and what to undo if it fails.
    private class Out(val eid: String, val undo: (() -> Unit)?)

    private val outs = ConcurrentHashMap<Long, Out>()

    // A connected Wi-Fi Aware endpoint with this id, if there is one.
    private fun awareEp(epId: String): Ep? {
        val ep = eps[epId]
        /**
         * Disconnected or Bluetooth endpoints give null, so a direct send to them finds no Aware
         * target.
         */
        return if (ep != null && ep.connected && ep.link == "aware") ep else null
    }

    private fun chirpSendAware(epId: String?, o: JSONObject): Boolean {
        val targets = if (epId == null)
            // Station endpoints are included only while MeshChirp.stations() is on.
            eps.values.filter { it.connected && it.link == "aware"
                && (!it.station || MeshChirp.stations()) }
        else listOfNotNull(awareEp(epId))
        // A beacon goes out over Aware discovery as well as to every
        // connected Aware endpoint.
        if (o.optString("t") == "chirp-here") {
            // The discovery beacon goes out only for a broadcast or an "aw:" target; the prefix is
            // stripped for the discovery layer.
            if (epId == null || epId.startsWith("aw:")) {
                MeshAware.chirpBeacon(
                    MeshChirp.compact(MeshAsk.base(adv()), o, MeshAware.maxMsg()),
                    epId?.removePrefix("aw:"))
            }
            for (ep in targets) transmit(ep, o)
            return true
        }
        // A chirp to one peer goes over the links to its device that the plan picks.
        if (epId != null && targets.isNotEmpty() && (o.optString("t") == "chirp"
                || o.optString("t") == "chirp-floor"))
            // Only the first target is passed, since chirpBoth finds the device's other links
            // itself. Any result containing " ok" counts as sent, including a mix of ok and
            // failed.
            return chirpBoth(targets[0], o).contains(" ok")
        var out = false
        for (ep in targets) {
            // Every target is sent to; the send runs before the OR, so an earlier success never
            // skips one.
            val ok = transmit(ep, o)
            out = out || ok
        }
        return out
    }

    // Connected endpoints that lead to the same device as ep: the same base
    // name, or the same peer id where one of the two names is still
    // provisional ("?").
    private fun sameDevice(ep: Ep): List<Ep> {
        val dev = ep.peer?.id
        val name = MeshAsk.base(ep.name)
        return eps.values.filter { it.connected && (it === ep
            || MeshAsk.base(it.name) == name
            || (dev != null && it.peer?.id == dev
                && (it.name.startsWith("?") || ep.name.startsWith("?")))) }
    }

    // Sends a chirp over the links the plan picks for the peer's device and
    // reports how each of them went.
    private fun chirpBoth(ep: Ep, o: JSONObject): String {
        val eps = sameDevice(ep)
        val bt = eps.firstOrNull { it.link == "bt" }
        val aw = eps.firstOrNull { it.link == "aware" }
        val plan = chirpLinks.plan(o.optString("t"), o.optString("line"),
            bt != null, aw != null, aw?.rx ?: 0L, System.currentTimeMillis(),
            bt?.medium == "wifi")
        if (plan.noWifi) return "no wifi"
        val results = mutableListOf<String>()
        var stepped = false
        for ((i, medium) in plan.links.withIndex()) {
            val link = if (medium == "bt") bt else aw
            // A link the device lacks counts as failed without sending.
            val ok = link != null && transmit(link, o)
            // In "all" mode every link is tried and reported under its medium name.
            if (plan.all) {
                results += medium + if (ok) " ok" else " failed"
                continue
            }
            val label = if (medium == "bt") "fast" else medium
            // Otherwise the first success stops the loop, and the last link is reported even when
            // it fails.
            if (ok || i == plan.links.size - 1) {
                results += label + if (ok) " ok" else " failed"
                break
            }
            // This link failed; fall through to the next one.
            stepped = true
            chirpLog("wifi aware send failed: the fast link")
        }
        val msg = when {
            // Two results come only from "all" mode, because fallback mode records just one.
            results.size == 2 && results[0].endsWith(" ok") && results[1].endsWith(" ok") -> "both ok"
            results.size == 2 && results.none { it.endsWith(" ok") } -> "both failed"
            else -> results.joinToString(", ")
        }
        // The suffix is added whenever an earlier link failed before the reported one.
        return msg + if (stepped) " (aware failed)" else ""
    }

    private val hereLogged = ConcurrentHashMap<String, Long>()

    // Logs a beacon at most once a minute per sender prefix and kind.
    private fun hereLog(name: String, what: String) {
        // Senders whose base names share their first 8 characters share one limit.
        val key = MeshAsk.base(name).take(8) + "|" + what
        val now = System.currentTimeMillis()
        // A missing entry counts as 0, so the first beacon always logs; one 59,999 ms after the
        // last is dropped, one 60,000 ms after is logged.
        if (now - (hereLogged[key] ?: 0L) < 60_000L) return
        hereLogged[key] = now
        chirpLog("beacon from ${MeshAsk.base(name).take(8)}: $what")
    }

    // android.util.Log can throw outside a device run, so failures are swallowed.
    private fun chirpLog(m: String) {
        try { Log.i("ChirpCore", m) } catch (_: Throwable) {}
    }

    private val chirpN = ConcurrentHashMap<String, AtomicInteger>()
    @Volatile private var chirpFlush = false

    // Counts events per kind and logs the totals once a second.
    private fun chirpCount(k: String) {
        chirpN.getOrPut(k) { AtomicInteger() }.incrementAndGet()
        // The flag keeps at most one flush pending; events that arrive during the wait go into
        // that flush.
        if (chirpFlush) return
        chirpFlush = true
        later.schedule({
            chirpFlush = false
            for (t in chirpN.keys.toList()) {
                val n = chirpN.remove(t)?.get() ?: 0
                if (n > 0) chirpLog("$t x$n")
            }
        }, 1, TimeUnit.SECONDS)
    }

    // Counts an incoming chirp by link, sender and type.
    private fun chirpIn(ep: Ep, t: String) = chirpCount("chirp in " +
        (if (ep.link == "aware") "aware" else "bt") + " from ${MeshAsk.base(ep.name).take(8)} type $t")

    private val eps = ConcurrentHashMap<String, Ep>()

    private val chirpLinks = MeshChirp.Links()
    private val chirpRelay = MeshChirp.Forwarder()
    private val noteRelay = MeshChirp.NoteRelay()

    @Volatile private var app: Context? = null
    @Volatile private var client: ConnectionsClient? = null

    @Volatile private var station = false


    private fun btPayload(cl: ConnectionsClient, ep: Ep, b: ByteArray, undo: (() -> Unit)?): Boolean {
        val pl = Payload.fromBytes(b)
        // The entry is stored before sending so the failure listener can find the undo step by
        // payload id.
        outCap(); outs[pl.id] = Out(ep.id, undo)
        return try {
            cl.sendPayload(ep.id, pl).addOnFailureListener { btSendFailed(ep, pl.id, it) }
            // True only means the payload was handed to the client; a later failure is reported
            // through btSendFailed.
            true
        } catch (_: Exception) {
            // A synchronous throw means no listener will fire, so the entry is dropped here.
            outs.remove(pl.id)
            false
        }
    }

    // Bounds the map of payloads in flight: past 2000 entries it is dropped whole.
    private fun outCap() {
        if (outs.size > 2000) outs.clear()
    }

    // Every Aware neighbour, discovered or connected, with its card where one is known.
    fun chirpNeighbours(): List<Pair<String, MeshCard.Peer?>> {
        // Discovery order is kept and duplicates are dropped; connected names are appended after.
        val names = LinkedHashSet<String>(MeshAware.discoveredNames())
        for (ep in eps.values) {
            if (ep.connected && ep.link == "aware"
                    && (!ep.station || MeshChirp.stations())) names.add(ep.name)
        }
        return names.map { name ->
            val id = MeshChirp.awId(name)
            // The card is looked up by Aware id first, then by any endpoint with the same base
            // name that has one.
            val peer = eps[id]?.peer
                ?: eps.values.firstOrNull { MeshAsk.base(it.name) == name && it.peer != null }?.peer
            Pair(id, peer)
        }
    }

    fun chirpMedium(epId: String): String = chirpReach(epId)

    // A control note goes to the gateway first; otherwise the relay forwards it.
    private fun relayCtl(name: String, o: JSONObject) {
        val now = System.currentTimeMillis()
        val id = MeshChirp.awId(name)
        val ctx = app
        // A note the gateway takes is not relayed.
        if (ctx != null && ChirpGateway.ctlIn(ctx, id, o, chirpRelay.table, noteRelay)) return
        val (msg, targets) = noteRelay.ctl(chirpRelay.table, o, id, now) ?: return
        for (t in targets) MeshAware.noteCtl(t.removePrefix("aw:"), msg)
    }

    private fun relayVoice(name: String?, b: ByteArray) {
        val voice = ChirpNote.parseVoice(b) ?: return
        if (ChirpGateway.voiceIn(voice)) return
        for (t in noteRelay.voice(voice.line, voice.seq, voice.t,
                name?.let { MeshChirp.awId(it) }, System.currentTimeMillis()))
            MeshAware.noteVoice(t.removePrefix("aw:"), b)
    }

    fun chirpTable(): MeshChirp.Table = chirpRelay.table

    fun chirpNoteRelay(): MeshChirp.NoteRelay = noteRelay

    private fun myClaims(s: MeshStore): List<MeshAlt.Claim> {
        s.myId().length
        return emptyList()
    }

    fun altNote(text: String) {
        val ctx = app ?: return
        val (from, claim) = MeshAlt.parseNote(text) ?: return
        val person = MeshAsk.person(MeshAsk.base(from))
        altIn(ctx, claim, { MeshCard.endpointName(it) == person }, "note")
    }

    internal val later: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    @Volatile private var tick: ScheduledFuture<*>? = null

    private fun gwTick() {
        val ctx = app ?: return
        if (!station) {
            val out = myClaims(MeshStore.get(ctx)).takeIf { it.isNotEmpty() } ?: emptyList()
            if (out.isNotEmpty()) {
                MeshAware.altOut(out.map { MeshAlt.note(adv(), it) })
            }
        }
        // Advertise the gateway again on every tick while it is ready.
        if (client == null) return
        ChirpGateway.tick(ctx, chirpTable())
        if (ChirpGateway.ready(ctx))
            // A null endpoint broadcasts the beacon to every connected Aware endpoint.
            chirpSend(null, MeshChirp.beacon(MeshChirp.gwId(MeshAsk.base(adv())),
                emptyList(), name = ChirpGateway.name(ctx), gw = true))
    }
}
