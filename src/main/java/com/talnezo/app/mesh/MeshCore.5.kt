package com.talnezo.app.mesh

import android.content.Context
import com.talnezo.app.chirp.ChirpCore
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.PayloadCallback
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Local mesh over Wi-Fi Aware and Bluetooth links. */
object MeshCore {
    @Volatile private var app: Context? = null
    @Volatile private var client: ConnectionsClient? = null
    @Volatile private var quiet = false
    @Volatile private var relayer = false
    @Volatile var station = false
        private set
    @Volatile private var warmLogAt = 0L

    private class Out(val eid: String, val undo: (() -> Unit)?)
    /** Outgoing payloads by payload id, with the undo to run if the send fails or the link dies. */
    private val outs = ConcurrentHashMap<Long, Out>()
    /** When each BT link last went dead, by endpoint id. */
    private val deadAt = ConcurrentHashMap<String, Long>()
    /** Warm-link pong times this log interval. */
    private val warmRtt = Collections.synchronizedList(ArrayList<Long>())
    private val eps = ConcurrentHashMap<String, Ep>()
    @Volatile private var myName = ""
    private val work = Executors.newSingleThreadExecutor()
    private val found = ConcurrentHashMap<String, String>() // endpoint id -> name
    private val fails = ConcurrentHashMap<String, Int>()
    private val cuts = ConcurrentHashMap<String, Int>()
    private val tries = ConcurrentHashMap<String, Int>()
    private val retries = ConcurrentHashMap<String, ScheduledFuture<*>>()
    private val asking = ConcurrentHashMap.newKeySet<String>()
    private val incoming = ConcurrentHashMap.newKeySet<String>()
    private val quietEps = ConcurrentHashMap.newKeySet<String>()
    /** Names whose link upgrade is off because it took the aware slot. */
    private val upOff: ConcurrentHashMap.KeySetView<String, Boolean>
    private val btHeldLogged: ConcurrentHashMap.KeySetView<String, Boolean>
    @Volatile private var devId: String
    private val payloads: PayloadCallback
    internal val later: ScheduledExecutorService

    private fun again(eid: String) {
        retries.remove(eid)
        val s = found[eid]
        if (s == null) {
            forget(eid)
            return
        }
        if (client == null) return
        val ep = eps[eid]
        if (ep != null && ep.connected) {
            forget(eid)
            return
        }
        // Another endpoint already holds a live BT link to this name.
        if (eps.values.any { it.connected && it.name == s && it.link == "bt" }) {
            forget(eid)
            return
        }
        if (btHold(eid, s)) return
        if (station && cooling(s)) {
            retry(eid)
            return
        }
        // A request is already in flight either way, so this only waits for the next retry.
        if (asking.contains(eid) || incoming.contains(eid)) {
            retry(eid)
            return
        }
        // Names compare as strings, so when two names differ each peer gets the opposite value of
        // lower for the other.
        val lower = myName < s
        val quietEp = quietEps.contains(eid)
        // A fail is counted only when this side would not ask with zero fails, so repeated rounds
        // can raise the count until MeshAsk lets it ask.
        if (!MeshAsk.asks(lower, 0, quiet, quietEp)) fails.merge(eid, 1, Int::plus)
        if (MeshAsk.asks(lower, fails[eid] ?: 0, quiet, quietEp)) ask(eid, s)
        retry(eid)
    }

    /** While aware holds BT for this name, check again in a second instead of asking. */
    private fun btHold(eid: String, name: String): Boolean {
        val s = MeshAsk.base(name)
        if (!MeshAware.btHeld(s)) {
            btHeldLogged.remove(s)
            return false
        }
        if (btHeldLogged.add(s)) ml("aware bt held ${s.take(8)}")
        // Any earlier retry is cancelled first, so each endpoint has at most one scheduled check.
        retries.remove(eid)?.cancel(false)
        retries[eid] = later.schedule({
            retries.remove(eid)
            // The client or the found entry may be gone by the time this runs a second later.
            if (client != null && found[eid] != null) again(eid)
        }, 1L, TimeUnit.SECONDS)
        return true
    }

    fun awareRelinking(peerId: String): Boolean =
        MeshAware.relinkingPerson(MeshCard.endpointName(peerId))

    private fun forget(eid: String) {
        retries.remove(eid)?.cancel(false)
        fails.remove(eid)
        tries.remove(eid)
        asking.remove(eid)
        incoming.remove(eid)
    }

    private fun slotCheck(ep: Ep, at: Long, refused: Boolean) {
        // Skips the check if the Ep was replaced or its link came up again after the check was
        // scheduled.
        if (client == null || eps[ep.id] !== ep || ep.upAt != at) return
        val a = app ?: return
        if (!MeshFastLink.tookSlot(MeshAware.supported(a), System.currentTimeMillis() - at,
                MeshAware.freePaths(), MeshAware.openLinks(), refused)) return
        val s = MeshAsk.base(ep.name)
        // add is true only the first time for a name, so the log and the link drop happen once per
        // name.
        if (upOff.add(s)) {
            ml("link upgrade took the aware slot ${s.take(8)}: upgrade off for it" +
                if (refused) " (aware refused)" else " (aware paths free 0)")
            linkDead(ep, "upgrade off")
        }
    }

    private fun acceptCheck(eid: String, ep: Ep, attempt: Int) {
        later.schedule({
            // The identity check leaves alone a newer Ep that has since taken this endpoint id.
            if (client != null && eps[eid] === ep && !ep.connected) {
                when (MeshBtLink.unfinished(attempt)) {
                    MeshBtLink.Unfinished.AGAIN -> {
                        ml("bt accept again $eid")
                        try { client?.acceptConnection(eid, payloads) } catch (e: Exception) {}
                        acceptCheck(eid, ep, attempt + 1)
                    }
                    MeshBtLink.Unfinished.DROP -> {
                        ml("bt accept unfinished $eid")
                        incoming.remove(eid)
                        // Removes the entry only if it still maps to this Ep.
                        eps.remove(eid, ep)
                        try { client?.disconnectFromEndpoint(eid) } catch (e: Exception) {}
                        tries.remove(eid)
                        failed(eid, ep.name, "unfinished")
                    }
                }
            }
        }, 10000L, TimeUnit.MILLISECONDS)
    }

    private fun btUp(ep: Ep, adopted: Boolean = false) {
        val now = System.currentTimeMillis()
        ep.connected = true
        ep.io = now
        ep.rx = now
        ep.tx = 0L
        ep.pingAt = 0L
        ep.tfails = 0
        deadAt.remove(ep.id)
        cuts.remove(ep.name)
        // The link is up, so any pending retry and its counters are cleared.
        forget(ep.id)
        dropOlder(ep)
        // The single-thread executor runs hello, have and cardAsk in this order, after the link is
        // marked connected.
        work.execute {
            hello(ep)
            have(ep, adopted)
            cardAsk(ep)
        }
        if (station) app?.let { tellState(it) }
    }

    /** A new BT link to a named peer retires the older links it supersedes. */
    private fun dropOlder(ep: Ep) {
        // Links whose name starts with "?" never retire other links.
        if (ep.link != "bt" || ep.name.startsWith("?")) return
        val others = eps.values
            .filter { it.link == "bt" && it.connected && it !== ep }
            .associate { it.id to it.name }
        for (id in MeshBtLink.older(others, ep.id, ep.name)) {
            val old = eps[id] ?: continue
            if (MeshFastLink.older(old.dev, ep.dev) == "drop") linkDead(old, "newer link ${ep.id}")
        }
    }

    /** This device's stable short id, made once and kept in preferences. */
    private fun dev(a: Context): String {
        if (devId.isEmpty()) {
            val prefs = a.getSharedPreferences("padd_mesh_adv", Context.MODE_PRIVATE)
            var id = prefs.getString("dev", "") ?: ""
            if (id.isEmpty()) {
                // A UUID has 32 hex digits once its 4 dashes are removed; the first 12 are kept.
                id = UUID.randomUUID().toString().replace("-", "").take(12)
                prefs.edit().putString("dev", id).apply()
            }
            devId = id
        }
        return devId
    }

    private fun linkDead(ep: Ep, why: String) {
        // The two-argument remove succeeds only while this exact Ep is mapped, so a second call
        // for the same link, or a call for an aware link, does nothing.
        if (ep.link != "bt" || !eps.remove(ep.id, ep)) return
        deadAt[ep.id] = System.currentTimeMillis()
        ml("bt link dead ${ep.id} ($why)")
        try { client?.disconnectFromEndpoint(ep.id) } catch (e: Exception) {}
        undoOuts(ep.id)
        if (ep.peer != null || ep.station) {
            app?.let { a -> work.execute { tellPeers(a) } }
        }
        if (station) app?.let { tellState(it) }
        // Links retired by dropOlder have a newer link to the same peer, so they are not counted
        // as failures.
        if (found.containsKey(ep.id) && !why.startsWith("newer")) {
            tries.remove(ep.id)
            failed(ep.id, ep.name, "dead")
        }
    }

    private fun undoOuts(eid: String) {
        for ((pid, out) in outs) {
            // The conditional remove lets each undo run at most once, even if btSendFailed takes
            // the same entry at the same time.
            if (out.eid == eid && outs.remove(pid, out)) {
                val undo = out.undo
                if (undo != null) work.execute { try { undo() } catch (e: Exception) {} }
            }
        }
    }

    private fun heartbeat() {
        if (client == null) return
        val now = System.currentTimeMillis()
        for (ep in eps.values) {
            if (ep.link != "bt" || !ep.connected) continue
            when (MeshBtLink.beat(now, ep.tx, ep.rx, ep.pingAt, found.containsKey(ep.id))) {
                MeshBtLink.Beat.PING -> {
                    ep.pingAt = now
                    transmit(ep, JSONObject().put("t", "ping"))
                }
                MeshBtLink.Beat.DEAD -> {
                    ml("bt ping timeout ${ep.id}")
                    linkDead(ep, "ping timeout")
                }
                MeshBtLink.Beat.NONE -> {}
            }
        }
    }

    /** Keeps BT links warm while the screen is open and logs their round trip at most every 5 s. */
    private fun warm() {
        if (client == null || station || !ChirpCore.screenOpen()) return
        val now = System.currentTimeMillis()
        for (ep in eps.values) {
            if (ep.link == "bt" && ep.connected && MeshBtLink.warmSend(now, ep.warmAt)) {
                ep.warmAt = now
                transmit(ep, JSONObject().put("t", "ping").put("n", -522).put("at", now))
            }
        }
        if (now - warmLogAt >= 5000L) {
            warmLogAt = now
            // The list is copied and cleared under one lock, so pongs that arrive while this runs
            // count toward the next interval.
            val rtts = synchronized(warmRtt) { warmRtt.toList().also { warmRtt.clear() } }
            if (rtts.isNotEmpty()) {
                ml("bt warm rtt min ${rtts.min()} avg ${rtts.average().toLong()} max ${rtts.max()} ms (${rtts.size} pongs)")
            }
        }
    }

    private fun btSendFailed(ep: Ep, pid: Long, e: Exception) {
        val code = codeOf(e)
        ml("bt send failed " +
            (if (code >= 0) ConnectionsStatusCodes.getStatusCodeString(code) else e.javaClass.simpleName) +
            " to ${ep.id}")
        // Removing the entry here keeps undoOuts from running the same undo again.
        val undo = outs.remove(pid)?.undo
        if (undo != null) work.execute { try { undo() } catch (ex: Exception) {} }
        // linkDead also runs undoOuts for every other payload still pending on this endpoint.
        if (MeshBtLink.deadCode(code)) {
            linkDead(ep, "send failed $code")
            return
        }
        // A reoffer happens only when the failed payload had an undo to run.
        if (undo != null) reoffer(ep)
    }

    /** Takes over a BT endpoint that is already connected but not yet tracked. */
    private fun adopt(eid: String): Ep? {
        if (client == null) return null
        val now = System.currentTimeMillis()
        // When no adoption is needed, the Ep already tracked for this id is returned, which may be
        // null.
        if (!MeshBtLink.adopts(eps.containsKey(eid), deadAt[eid]?.let { now - it })) return eps[eid]
        if (station && cooling(found[eid] ?: "")) return null
        val ep = Ep(eid, MeshBtLink.adoptName(found[eid], eid))
        // If another thread added an Ep for this id first, that one is used and this one is
        // dropped.
        if (eps.putIfAbsent(eid, ep) != null) return eps[eid]
        ml("bt link adopted $eid")
        btUp(ep, true)
        return ep
    }

    private fun transmit(ep: Ep, env: JSONObject, undo: (() -> Unit)? = null): Boolean {
        val bytes = env.toString().toByteArray(Charsets.UTF_8)
        // The limit is on UTF-8 bytes, not characters; 20000 characters of two-byte text come to
        // 40000 bytes and are refused.
        if (bytes.size > 32768) return false
        val c = client ?: return false
        ep.io = System.currentTimeMillis()
        val t = env.optString("t")
        val sent = if (ep.link == "aware") ep.aw?.send(bytes) == true else btPayload(c, ep, bytes, undo)
        // The heartbeat reads tx, so it moves only when a BT send succeeds.
        if (sent && ep.link == "bt") ep.tx = System.currentTimeMillis()
        if (sent && ep.link == "aware") used(ep.aw, t)
        if (sent && relayer && env.optString("t") == "page") app?.let { passed(it) }
        return sent
    }

    /** A connected link to the peer, preferring aware over bt. */
    private fun connected(peerId: String): Ep? {
        val live = eps.values.filter { it.connected && it.peer?.id == peerId }
        return live.firstOrNull { it.link == "aware" } ?: live.firstOrNull()
    }
}
