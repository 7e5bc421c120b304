package com.talnezo.app.mesh

import android.content.Context
import android.util.Log
import com.talnezo.app.chirp.ChirpCore
import com.google.android.gms.nearby.connection.BandwidthInfo
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionOptions
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque
import org.json.JSONObject

object MeshCore {

    @Volatile private var app: Context? = null
    @Volatile private var client: ConnectionsClient? = null

    @Volatile private var quiet = false

    private class Out(val eid: String, val undo: (() -> Unit)?)
    private val outs = ConcurrentHashMap<Long, Out>()

    private val deadAt = ConcurrentHashMap<String, Long>()

    private val endpoints = ConcurrentHashMap<String, Endpoint>()
    @Volatile private var myName = ""
    /**
     * A single thread, so frames are handled one at a time in the order they were queued.
     */
    private val work = Executors.newSingleThreadExecutor()
    private val found = ConcurrentHashMap<String, String>()
    private val cool = ConcurrentHashMap<String, Long>()
    private val tries = ConcurrentHashMap<String, Int>()
    private val incoming = ConcurrentHashMap.newKeySet<String>()
    private val quietEps = ConcurrentHashMap.newKeySet<String>()

    /**
     * Low power keeps the connection from being upgraded to a faster medium.
     */
    private val NO_UPGRADE = ConnectionOptions.Builder().setLowPower(true).build()
    private val UPGRADE = ConnectionOptions.Builder().setLowPower(false).setDisruptiveUpgrade(false).build()   // never drop a working link for one that might be faster
    /**
     * A disruptive upgrade may drop the working link while it switches.
     */
    private val UPGRADE_ANY = ConnectionOptions.Builder().setLowPower(false).setDisruptiveUpgrade(true).build()
    private val peerNet = ConcurrentHashMap<String, Boolean>()

    private val upOff = ConcurrentHashMap.newKeySet<String>()

    private val remade = ConcurrentHashMap.newKeySet<String>()

    private val awareHeal = MeshHeal.Kind("aware")

    private val nearbyHeal = MeshHeal.Kind("nearby")

    private val connecting = ConcurrentHashMap<String, Long>()

    @Volatile private var healLine = ""



    private val disc = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(eid: String, info: DiscoveredEndpointInfo) {
            // Endpoints from any other service id are ignored.
            if (info.serviceId != "com.talnezo.mesh") return
            val name = MeshAsk.base(info.endpointName)
            val q = MeshAsk.isQuiet(info.endpointName)
            // Older ids that carry the same name are forgotten; endpoints that are still connected
            // are kept.
            MeshAsk.staleIds(found, eid, name).forEach {
                found.remove(it); quietEps.remove(it); forget(it)
                val old = endpoints[it]
                if (old != null && !old.connected) endpoints.remove(it)
            }
            found[eid] = name
            if (q) quietEps.add(eid) else quietEps.remove(eid)
            if (station && cooling(name)) return
            val ep = endpoints.getOrPut(eid) { Endpoint(eid, name) }
            if (ep.connected) return
            // The string order of the two names and both quiet flags decide whether this side
            // asks; when it does not, retry(eid) runs instead.
            if (MeshAsk.asks(myName.compareTo(name) < 0, 0, quiet, q)) ask(eid, name) else retry(eid)
        }
        override fun onEndpointLost(eid: String) { found.remove(eid); quietEps.remove(eid); forget(eid)
            val ep = endpoints[eid]; if (ep != null && !ep.connected) endpoints.remove(eid) }
    }

    @Volatile private var loggedWhy = ""
    private val btHeldLogged = ConcurrentHashMap.newKeySet<String>()
    private val life = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(eid: String, info: ConnectionInfo) {
            val name = MeshAsk.base(info.endpointName)
            // In station mode a cooling name is refused outright; errors from the reject are
            // ignored.
            if (station && cooling(name)) { try { client?.rejectConnection(eid) } catch (_: Exception) { }; return }
            val ep = endpoints.getOrPut(eid) { Endpoint(eid, name) }
            // For an incoming connection the out, up and dis flags start false, whatever an
            // earlier attempt on this id left.
            if (info.isIncomingConnection) { ep.out = false; ep.up = false; ep.dis = false }
            incoming.add(eid)
            client?.acceptConnection(eid, payloads)
            acceptCheck(eid, ep, 1)
        }
        override fun onConnectionResult(eid: String, resolution: ConnectionResolution) {
            incoming.remove(eid)
            val ep = endpoints[eid] ?: return
            val status = resolution.status.statusCode
            logCore("onConnectionResult " + eid + " status " + status)
            // A failed result forgets the endpoint and its try count before reporting the failure.
            if (!MeshBtLink.connectedBy(status, true)) {
                endpoints.remove(eid)
                tries.remove(eid)
                failed(eid, ep.name, status.toString())
                return
            }
            // A duplicate status on a link that is already connected changes nothing; otherwise it
            // is treated as a success.
            if (duplicate(status)) {
                if (ep.connected) return
                logMesh("bt duplicate -> connected " + eid)
            }
            btUp(ep)
        }
        override fun onDisconnected(eid: String) {
            val ep = endpoints.remove(eid)
            ep ?: return
            // Losing a peer or station link triggers tellPeers on the work queue.
            if (ep.peer != null || ep.station) app?.let { a -> work.execute { tellPeers(a) } }
            if (!station) {
                // Only an endpoint that is still discovered counts as a failure; its try count
                // starts over.
                if (found.containsKey(eid)) { tries.remove(eid); failed(eid, ep.name, "disconnected") }
                undoOuts(eid)
                return
            }
            // Station mode stamps the disconnect time per name, and cooling(name) is checked
            // before discovery or accept goes further.
            cool[ep.name] = System.currentTimeMillis()
            app?.let { tellState(it) }
        }



        override fun onBandwidthChanged(eid: String, info: BandwidthInfo) {
            val ep = endpoints[eid] ?: return
            val m = MeshFastLink.medium(info.quality, ep.medium)
            logMesh("link medium " + MeshAsk.base(ep.name).take(8) + " " + m + " (quality " + info.quality + ")")
            ep.medium = m
            if (m == "wifi") {
                val at = System.currentTimeMillis()
                ep.upAt = at
                app?.let { c ->
                    if (MeshAware.supported(c)) {
                        // The upgrade time is passed so the delayed check can be matched to this
                        // wifi switch.
                        later.schedule(Runnable { try { slotCheck(ep, at, false) } catch (_: Exception) { } }, 1500, TimeUnit.MILLISECONDS)
                    }
                }
            }
        }
    }

    @Volatile private var devId = ""

    private val payloads = object : PayloadCallback() {
        override fun onPayloadReceived(eid: String, p: Payload) {
            // Only BYTES payloads carry frames; file and stream payloads leave this null and are
            // ignored.
            val d = if (p.type == Payload.Type.BYTES) p.asBytes() else null
            // Frames larger than 32768 bytes are dropped before any JSON parsing.
            if (d == null || d.size > 32768) return
            val existing = endpoints[eid]
            if (existing != null && existing.link == "bt") {
                // A payload on a held bt link can bring it up before the connection result does.
                val was = existing.connected
                // The time since deadAt was stamped is passed, or null if this id has no stamp.
                if (MeshBtLink.upByPayload(true, was, deadAt[eid]?.let { se -> System.currentTimeMillis() - se })) {
                    incoming.remove(eid)
                    logMesh("bt link adopted " + eid + " (held, not connected)")
                    btUp(existing, true)
                }
            }
            // If there is no endpoint and adopt gives none, the payload is dropped.
            val ep = existing ?: adopt(eid) ?: return
            ep.io = System.currentTimeMillis()
            ep.rx = ep.io
            // Any received frame counts as traffic, so a pending ping is cleared.
            ep.pingAt = 0L
            work.execute { try { handle(ep, JSONObject(String(d, Charsets.UTF_8))) } catch (e: Exception) { Log.w("PaddMesh", "bad payload: " + e.message) } }
        }
        override fun onPayloadTransferUpdate(eid: String, u: PayloadTransferUpdate) {
            if (u.status == PayloadTransferUpdate.Status.IN_PROGRESS) return
            // Each payload id is removed on its first final status, so its undo runs at most once.
            val out = outs.remove(u.payloadId) ?: return
            val ep = endpoints[eid]
            if (u.status == PayloadTransferUpdate.Status.SUCCESS) {
                // A delivered transfer clears the link's failure count.
                ep ?: return; ep.tfails = 0
            } else if (u.status == PayloadTransferUpdate.Status.FAILURE) {
                logMesh("bt send failed transfer to " + eid)
                // The undo runs on the work queue, and its exceptions are swallowed so they cannot
                // stop that queue.
                out.undo?.let { work.execute { try { it() } catch (_: Exception) { } } }
                // Once MeshBtLink.transfersDead says the failures are too many, the link is handed
                // to linkDead and no reoffer follows.
                if (ep != null) { ep.tfails++; if (MeshBtLink.transfersDead(ep.tfails)) { MeshCore.linkDead(ep, "transfers failed"); return } }
                if (ep != null && out.undo != null) reoffer(ep)
            }
        }
    }

    private val aware = object : MeshAware.Sink {
        override fun opened(l: MeshAware.Link) {
            if (client == null) { l.close(); return }
            val id = "aw:" + l.name
            // A new link under an existing name closes the old one before its endpoint is
            // replaced.
            endpoints[id]?.let { if (it.aware !== l) it.aware?.close() }
            val ep = Endpoint(id, l.name)
            ep.link = "aware"; ep.aware = l; ep.connected = true; ep.io = System.currentTimeMillis(); ep.rx = ep.io
            endpoints[id] = ep
            logCore("aware connected " + l.name)
            work.execute { hello(ep); have(ep); cardAsk(ep) }
            if (station) app?.let { tellState(it) }
        }
        override fun frame(l: MeshAware.Link, bytes: ByteArray) {
            // The identity check drops frames from an older Link that once held the same name.
            val ep = endpoints["aw:" + l.name]?.takeIf { it.aware === l } ?: return
            ep.io = System.currentTimeMillis(); ep.rx = ep.io
            work.execute { try { handle(ep, JSONObject(String(bytes, Charsets.UTF_8))) } catch (e: Exception) { Log.w("PaddMesh", "bad frame: " + e.message) } }
        }

        override fun busy(l: MeshAware.Link): Boolean {
            val nearOpen = ChirpCore.nearLineSince()
            return MeshAwareLink.busy(nearOpen > 0 && l.chirpAt >= nearOpen, l.usedAt, System.currentTimeMillis())
        }
        override fun wants(name: String): Boolean = MeshCore.wantsFor(name)

        override fun chirpHere(name: String, o: JSONObject) {
            val a = app ?: run { hereLog(name, "dropped: no app"); return }
            // Without a running Nearby client, chirp frames are logged and dropped.
            if (client == null) { hereLog(name, "dropped: nearby not running (client null)"); return }
            val t = o.optString("t")
            if (!MeshChirp.isChirp(t)) { hereLog(name, "dropped: not a chirp frame"); return }
            val id = MeshChirp.awId(name)
            hereLog(name, if (MeshCore.station) "to the station relay only (station mode)" else "to chirp")
            work.execute { chirpRelay.take(id, o, System.currentTimeMillis()) }
        }
        override fun chirpNote(name: String?, b: ByteArray) {
            if (app == null || client == null) return
            work.execute { relayVoice(name, b) }
        }
        override fun altNote(text: String) {
            // Handed to the work queue, off the caller's thread.
            work.execute { try { MeshCore.altNote(text) } catch (_: Exception) { } }
        }

        override fun chirpCtl(name: String, o: JSONObject) {
            if (app == null || client == null) return
            if (o.optString("t") == "chirp-floor") work.execute { relayCtl(name, o) }
        }
        // Rechecks the slot of every bt link that has come up, off the caller's thread.
        override fun refused() {
            for (ep in endpoints.values) {
                // Only bt links that have come up (upAt set) are rechecked.
                if (ep.link != "bt" || ep.upAt <= 0L) continue
                later.execute { try { slotCheck(ep, ep.upAt, true) } catch (_: Exception) { } }
            }
        }

        override fun closed(l: MeshAware.Link) {
            val id = "aw:" + l.name
            // A close from a replaced link leaves the newer endpoint in place.
            val ep = endpoints[id]?.takeIf { it.aware === l } ?: return
            endpoints.remove(id)
            if (ep.peer != null || ep.station) app?.let { a -> work.execute { tellPeers(a) } }
            if (station) app?.let { tellState(it) }
        }
    }

    private val chirpTo = ConcurrentHashMap<String, Long>()
    private val pageWantAt = ConcurrentHashMap<String, Long>()
    private val spreadAt = ConcurrentHashMap<String, Long>()

    private val chirpLinks = MeshChirp.Links()

    private val hereLogged = ConcurrentHashMap<String, Long>()

    private val chirpN = ConcurrentHashMap<String, AtomicInteger>()
    private val chirpRelay = MeshChirp.Forwarder(
        { chirpNeighbours().map { it.first } },
        { e, f -> chirpSend(e, f) })
    private val noteRelay = MeshChirp.NoteRelay()
    private val claimCache = ConcurrentHashMap<String, MeshAlt.Claim>()
    private val perSender = ConcurrentHashMap<String, ArrayDeque<Long>>()
    private val findsIn = ArrayDeque<Long>()
    private val myFinds = ArrayDeque<Long>()
    private val lowN = AtomicInteger()
    private val reoffers = ConcurrentHashMap.newKeySet<String>()
    private val passes = MeshFastLink.Passes()
    private val finding = ConcurrentHashMap<String, String>()
    /**
     * One scheduler thread, so delayed checks never overlap each other.
     */
    internal val later: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    @Volatile private var peersLine = ""
    private val rstat = ConcurrentHashMap<String, Rs>()
    private val rangeEx = Executors.newSingleThreadScheduledExecutor()
    private val farAsked = ConcurrentHashMap<String, Long>()
    private val notes = ConcurrentHashMap<String, JSONObject>()
    private val askedAt = ConcurrentHashMap<String, Long>()
    private val gwSentAt = ConcurrentHashMap<String, Long>()

    private val carrying = ConcurrentHashMap<String, Long>()

    private val waiting = ConcurrentHashMap<String, Set<String>>()

    /**
     * Iterating this list needs a synchronized block on it; single calls are already locked.
     */
    private val ownUp: MutableList<JSONObject> = java.util.Collections.synchronizedList(java.util.ArrayList())
    private val upEx = Executors.newSingleThreadScheduledExecutor()
}
