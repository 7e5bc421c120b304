package com.talnezo.app.mesh

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.BandwidthInfo
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionOptions
import com.google.android.gms.nearby.connection.ConnectionResolution

import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.talnezo.app.Brand
import com.talnezo.app.chirp.ChirpCore
import com.talnezo.app.chirp.ChirpNote
import com.talnezo.app.pages.PageCore
import com.talnezo.app.pages.PageIn
import com.talnezo.app.pages.PageKey
import com.talnezo.app.pages.PagePlan
import com.talnezo.app.pages.PagePrefs
import com.talnezo.app.pages.PageSeal
import com.talnezo.app.pages.WrappedKey
import java.security.NoSuchAlgorithmException
import java.time.LocalDate
import java.time.LocalTime
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque
import kotlin.math.max
import kotlin.sequences.asSequence
import kotlin.sequences.firstOrNull
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The mesh over Google Nearby Connections (P2P_CLUSTER). */
/** Local mesh over Wi-Fi Aware and Bluetooth links. */
/**
 * Shared state for one running mesh session; stop() clears it, and a null client means the mesh is
 * off.
 */
object MeshCore {

    /** A send in flight: the endpoint it went to and how to take it back. */
    private class Out(val eid: String, val undo: (() -> Unit)?)

    /**
     * This is 24 × 60 × 60 × 1000 = 86,400,000 ms. The day-based spans below are built from it.
     */
    private const val DAY = 86_400_000L
    /**
     * Ten days is 10 × 86,400,000 = 864,000,000 ms.
     */
    private const val DONE_MS = 10 * DAY
    /**
     * Ten minutes is 10 × 60,000 = 600,000 ms.
     */
    private const val FIND_MS = 10 * 60_000L
    const val FREE_APK = "padd-free.apk"
    private const val GMS = "com.google.android.gms"
    /**
     * This is 60 × 60 × 1000 = 3,600,000 ms.
     */
    private const val HOUR = 3_600_000L
    /**
     * Seven days is 7 × 86,400,000 = 604,800,000 ms.
     */
    private const val KEEP = 7 * DAY
    /**
     * 32,768 bytes is 32 KiB. This constant is public, so code outside this object reads the same
     * limit.
     */
    const val MAX_BYTES = 32_768
    private const val MAX_FIND_HOPS = 30
    private const val MAX_PAGE_HOPS = 100
    /**
     * Five minutes is 5 × 60,000 = 300,000 ms.
     */
    private const val PAGE_FRESH_MS = 5 * 60_000L
    /**
     * This is in seconds, not milliseconds like the other spans, so convert it before comparing
     * with them.
     */
    private const val PAGE_WANT_S = 15L
    /**
     * Nearby Connections only pairs endpoints that advertise and discover under the same service
     * id.
     */
    const val SERVICE_ID = "com.talnezo.mesh"

    @Volatile private var advRetry: ScheduledFuture<*>? = null
    @Volatile private var app: Context? = null
    @Volatile private var beatTask: ScheduledFuture<*>? = null
    @Volatile private var btRx: BroadcastReceiver? = null
    @Volatile private var btWas: Boolean? = null
    @Volatile private var chirpFlush = false
    @Volatile private var client: ConnectionsClient? = null
    @Volatile private var discEff = false
    @Volatile private var discLow = false
    @Volatile private var gwTask: ScheduledFuture<*>? = null
    @Volatile private var healTask: ScheduledFuture<*>? = null
    @Volatile private var lastCardAsk = 0L
    @Volatile private var lastGuestAsk = 0L
    @Volatile private var listener: ((String, JSONObject) -> Unit)? = null

    fun setListener(l: ((String, JSONObject) -> Unit)?) { listener = l }
    @Volatile private var lowSaid = false
    @Volatile private var pageTask: ScheduledFuture<*>? = null
    @Volatile private var problemCode = 0
    @Volatile private var quiet = false
    @Volatile private var rangeN = 0
    @Volatile private var rangeTask: ScheduledFuture<*>? = null
    @Volatile private var rangeUntil = 0L
    // Relaying is budgeted by battery level and charging state.
    @Volatile private var relayed = 0
    @Volatile private var relayedLogged = 0L
    @Volatile private var startedAt = 0L
    @Volatile private var station = false
    @Volatile private var tick: ScheduledFuture<*>? = null
    /** Set while an upload pass runs. */
    @Volatile private var uploading = false
    @Volatile private var warmLogAt = 0L
    @Volatile private var warmTask: ScheduledFuture<*>? = null
    @Volatile internal var wifiLater: ScheduledFuture<*>? = null
    @Volatile private var wifiRx: BroadcastReceiver? = null
    @Volatile private var wifiWas: Boolean? = null

    /**
     * Names are 3 to 20 characters long. The first must be a lowercase letter or digit, and the
     * rest may also use '.' or '_'. For example, "ab1" passes, while "_ab" and "Ab1" fail.
     */
    private val USER = Regex("^[a-z0-9][a-z0-9._]{2,19}$")
    /**
     * A valid id is exactly 22 characters drawn from letters, digits, '_' and '-'.
     */
    private val ID = Regex("^[A-Za-z0-9_-]{22}$")
    /** Outgoing payloads by payload id, with the undo to run if the send fails or the link dies. */
    private val outs = ConcurrentHashMap<Long, Out>()
    /** When each BT link last went dead, by endpoint id. */
    private val deadAt = ConcurrentHashMap<String, Long>()
    /**
     * The wrapper locks single calls only, so iterating this list needs a synchronized block on
     * the list itself.
     */
    private val warmRtt: MutableList<Long> = Collections.synchronizedList(ArrayList())
    /**
     * Read from several threads at once, so it is a concurrent map.
     */
    private val eps = ConcurrentHashMap<String, Ep>()
    @Volatile private var myName = ""
    /**
     * With one thread, submitted tasks run one at a time in the order they were submitted.
     */
    private val work: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile private var hold = MeshHold.phone()
    @Volatile private var viaName = ""
    private val cool = ConcurrentHashMap<String, Long>()
    private val fails = ConcurrentHashMap<String, Int>()
    private val cuts = ConcurrentHashMap<String, Int>()
    private val tries = ConcurrentHashMap<String, Int>()
    private val retries = ConcurrentHashMap<String, ScheduledFuture<*>>()
    private val asking: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()
    private val incoming: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()
    private val failLogged = ConcurrentHashMap<String, Long>()
    @Volatile private var problem = ""
    private val quietEps = ConcurrentHashMap.newKeySet<String>()
    // When media was last asked for, and last sent to a gateway, by message id.
    private val askedAt = ConcurrentHashMap<String, Long>()
    private val gwSentAt = ConcurrentHashMap<String, Long>()

    /**
     * Low power keeps the connection from being upgraded to a faster medium.
     */
    private val NO_UPGRADE = ConnectionOptions.Builder().setLowPower(true).build()
    private val UPGRADE = ConnectionOptions.Builder().setLowPower(false).setDisruptiveUpgrade(false).build()   // never drop a working link for one that might be faster
    /**
     * A disruptive upgrade may drop the working link while it switches.
     */
    private val UPGRADE_ANY = ConnectionOptions.Builder().setLowPower(false).setDisruptiveUpgrade(true).build()
    // what each bt peer said about being on a wifi network, by base name
    private val peerNet = ConcurrentHashMap<String, Boolean>()

    /** Names whose link upgrade is off because it took the aware slot. */
    private val upOff = ConcurrentHashMap.newKeySet<String>()

    // base names whose link was already torn down once to be remade
    private val remade = ConcurrentHashMap.newKeySet<String>()

    private val awareHeal = MeshHeal.Kind("aware")

    private val nearbyHeal = MeshHeal.Kind("nearby")

    // Endpoint id -> when the pending connection attempt was first seen.
    private val connecting = ConcurrentHashMap<String, Long>()



    private val disc = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(eid: String, info: DiscoveredEndpointInfo) {
            // Endpoints from any other service id are ignored.
            if (info.serviceId != SERVICE_ID) return
            val name = MeshAsk.base(info.endpointName)
            val q = MeshAsk.isQuiet(info.endpointName)
            // Older ids that carry the same name are forgotten; endpoints that are still connected
            // are kept.
            MeshAsk.staleIds(found, eid, name).forEach {
                found.remove(it); quietEps.remove(it); forget(it)
                val old = eps[it]
                if (old != null && !old.connected) eps.remove(it)
            }
            found[eid] = name
            if (q) quietEps.add(eid) else quietEps.remove(eid)
            if (station && cooling(name)) return
            val ep = eps.getOrPut(eid) { Ep(eid, name) }
            if (ep.connected) return
            // The string order of the two names and both quiet flags decide whether this side
            // asks; when it does not, retry(eid) runs instead.
            if (MeshAsk.asks(myName.compareTo(name) < 0, 0, quiet, q)) ask(eid, name) else retry(eid)
        }
        override fun onEndpointLost(eid: String) { found.remove(eid); quietEps.remove(eid); forget(eid)
            val ep = eps[eid]; if (ep != null && !ep.connected) eps.remove(eid) }
    }

    @Volatile private var loggedWhy = ""
    private val btHeldLogged = ConcurrentHashMap.newKeySet<String>()
    private val life = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(eid: String, info: ConnectionInfo) {
            val name = MeshAsk.base(info.endpointName)
            // In station mode a cooling name is refused outright; errors from the reject are
            // ignored.
            if (station && cooling(name)) { try { client?.rejectConnection(eid) } catch (_: Exception) { }; return }
            val ep = eps.getOrPut(eid) { Ep(eid, name) }
            // For an incoming connection the out, up and dis flags start false, whatever an
            // earlier attempt on this id left.
            if (info.isIncomingConnection) { ep.out = false; ep.up = false; ep.dis = false }
            incoming.add(eid)
            client?.acceptConnection(eid, payloads)
            acceptCheck(eid, ep, 1)
        }
        override fun onConnectionResult(eid: String, resolution: ConnectionResolution) {
            incoming.remove(eid)
            val ep = eps[eid] ?: return
            val status = resolution.status.statusCode
            tt("onConnectionResult " + eid + " status " + status)
            // A failed result forgets the endpoint and its try count before reporting the failure.
            if (!MeshBtLink.connectedBy(status, true)) {
                eps.remove(eid)
                tries.remove(eid)
                failed(eid, ep.name, status.toString())
                return
            }
            // A duplicate status on a link that is already connected changes nothing; otherwise it
            // is treated as a success.
            if (duplicate(status)) {
                if (ep.connected) return
                ml("bt duplicate -> connected " + eid)
            }
            btUp(ep)
        }
        override fun onDisconnected(eid: String) {
            val ep = eps.remove(eid)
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
            val ep = eps[eid] ?: return
            val m = MeshFastLink.medium(info.quality, ep.medium)
            ml("link medium " + MeshAsk.base(ep.name).take(8) + " " + m + " (quality " + info.quality + ")")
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
            if (d == null || d.size > MAX_BYTES) return
            val existing = eps[eid]
            if (existing != null && existing.link == "bt") {
                // A payload on a held bt link can bring it up before the connection result does.
                val was = existing.connected
                // The time since deadAt was stamped is passed, or null if this id has no stamp.
                if (MeshBtLink.upByPayload(true, was, deadAt[eid]?.let { se -> System.currentTimeMillis() - se })) {
                    incoming.remove(eid)
                    ml("bt link adopted " + eid + " (held, not connected)")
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
            val ep = eps[eid]
            if (u.status == PayloadTransferUpdate.Status.SUCCESS) {
                // A delivered transfer clears the link's failure count.
                ep ?: return; ep.tfails = 0
            } else if (u.status == PayloadTransferUpdate.Status.FAILURE) {
                ml("bt send failed transfer to " + eid)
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
            eps[id]?.let { if (it.aw !== l) it.aw?.close() }
            val ep = Ep(id, l.name)
            ep.link = "aware"; ep.aw = l; ep.connected = true; ep.io = System.currentTimeMillis(); ep.rx = ep.io
            eps[id] = ep
            tt("aware connected " + l.name)
            work.execute { hello(ep); have(ep); cardAsk(ep) }
            if (station) app?.let { tellState(it) }
        }
        override fun frame(l: MeshAware.Link, bytes: ByteArray) {
            // The identity check drops frames from an older Link that once held the same name.
            val ep = eps["aw:" + l.name]?.takeIf { it.aw === l } ?: return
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
            if (!MeshCore.station) ChirpCore.meshIn(a, id, o)
        }
        override fun chirpNote(name: String?, b: ByteArray) {
            val a = app ?: return
            if (client == null) return
            work.execute { relayVoice(name, b) }
            if (!MeshCore.station) ChirpCore.noteIn(a, name, b)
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
            for (ep in eps.values) {
                // Only bt links that have come up (upAt set) are rechecked.
                if (ep.link != "bt" || ep.upAt <= 0L) continue
                later.execute { try { slotCheck(ep, ep.upAt, true) } catch (_: Exception) { } }
            }
        }

        override fun closed(l: MeshAware.Link) {
            val id = "aw:" + l.name
            // A close from a replaced link leaves the newer endpoint in place.
            val ep = eps[id]?.takeIf { it.aw === l } ?: return
            eps.remove(id)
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
    // Per sender windows. Plus one for all find asks.
    private val perSender = ConcurrentHashMap<String, ArrayDeque<Long>>()
    /**
     * Kotlin's ArrayDeque is not synchronized, so concurrent use of these deques needs outside
     * locking.
     */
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
    // When each "question|asker" pair was last looked up far away.
    private val farAsked = ConcurrentHashMap<String, Long>()
    // Media notes already opened, by message id.
    private val notes = ConcurrentHashMap<String, JSONObject>()

    // clips we asked for to carry for others: id to when we asked
    private val carrying = ConcurrentHashMap<String, Long>()

    /**
     * Iterating this list needs a synchronized block on it; single calls are already locked.
     */
    private val ownUp: MutableList<JSONObject> = java.util.Collections.synchronizedList(java.util.ArrayList())
    /**
     * A single thread, so upOwnNow runs never overlap.
     */
    private val upEx = Executors.newSingleThreadScheduledExecutor()
    @Volatile var relayer = false
        private set
    @Volatile private var advTries = 0   // failed advertising starts in a row

    private fun emit(ev: String, data: JSONObject) {
        // A throwing listener must not break the mesh thread that emits.
        try { listener?.invoke(ev, data) } catch (_: Exception) {}
    }

    val active: Boolean
        get() = client != null

    private fun adv() = MeshAsk.advName(myName, quiet)

    // is any network on Wi-Fi transport; treated as yes when the check fails
    private fun onWifiNet(a: Context): Boolean = try {
        val cm = a.getSystemService(ConnectivityManager::class.java)!!
        cm.allNetworks.any {
            // The check is true if any network, not just the default one, has Wi-Fi transport.
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    } catch (_: Exception) { true }

    private fun disruptFor(a: Context, name: String, upg: Boolean): Boolean =
        MeshFastLink.disruptive(upg, onWifiNet(a), peerNet[MeshAsk.base(name)])

    private fun upgradeFor(a: Context, name: String): Boolean {
        val s = MeshAsk.base(name)
        return MeshFastLink.upgrade(
            NearbyPlan.wifiMediums(wifiOn(a), MeshAware.supported(a)),
            MeshAware.supported(a),
            if (noAware(a).contains(s)) false else null,
            upOff.contains(s))
    }

    // base names known to have no Wi-Fi Aware; persisted in prefs
    @Volatile private var noAw: MutableSet<String>? = null

    /**
     * Loaded from prefs once, on first use, then served from memory.
     */
    private fun noAware(a: Context): MutableSet<String> = noAw ?: ConcurrentHashMap.newKeySet<String>().also { s ->
        try { s.addAll(a.getSharedPreferences("padd_mesh_adv", 0).getStringSet("noaw", emptySet()) ?: emptySet()) } catch (_: Exception) {}
        noAw = s
    }

    /** Record what a peer's adv name told us about its aware state; persist only a
     *  real change. */
    private fun peerAware(a: Context, name: String, aw: Boolean) {
        // Names with no base, or whose base starts with "?", are not recorded.
        val s = MeshAsk.base(name); if (s.isEmpty() || s.startsWith("?")) return
        val changed = if (aw) noAware(a).remove(s) else noAware(a).add(s)
        if (changed) { try { a.getSharedPreferences("padd_mesh_adv", 0).edit()
            .putStringSet("noaw", HashSet(noAware(a))).apply() } catch (_: Exception) {} }
    }

    private fun tt(m: String) {
        Log.i("PaddMeshT", m)
    }

    private fun ml(m: String) {
        Log.i("PaddMesh", m)
    }

    fun start(c: Context) {
        if (active) return
        val st = MeshStore.get(c)
        val plan = st.plan(true)
        // a relay service station runs without a card of its own
        val serviceForm = plan.relayService && !plan.ownCard
        // The station form has no personal id, so its endpoint name comes from the station sid.
        val pid = if (serviceForm) "" else st.myId()
        // A card-holding device without an id does not start.
        if (!serviceForm && pid.isEmpty()) return
        val app = c.applicationContext
        this.app = app
        this.station = serviceForm
        relayer = plan.relayForced
        MeshRelay.station = relayer
        hold = MeshHold.of(plan)
        viaName = if (relayer) cleanName(st.stationName()) else ""
        myName = MeshAsk.devName(
            if (serviceForm) MeshCard.endpointName("station|" + (st.station()?.optString("sid", "") ?: ""))
            else MeshCard.endpointName(pid), dev(app))
        // a station always advertises in full
        quiet = !serviceForm && app.getSharedPreferences("padd_mesh_adv", 0).getBoolean("quiet", false)
        val cl = Nearby.getConnectionsClient(app)
        client = cl
        startedAt = System.currentTimeMillis()
        problem = ""
        problemCode = 0
        advTries = 0
        advertise(app, cl)
        discover(app, cl, hold.lowPower(MeshService.online(app), st.disaster))
        if (!serviceForm) {
            // Found endpoints are rechecked at 4 s and again at 20 s, once early discovery has
            // settled.
            later.schedule(Runnable { try { checkFound(app) } catch (_: Exception) {} }, 4, TimeUnit.SECONDS)
            later.schedule(Runnable { try { checkFound(app) } catch (_: Exception) {} }, 20, TimeUnit.SECONDS)
        }
        st.prune(System.currentTimeMillis())
        // Relay data is cleared unless this device relays, either forced by the plan or by the
        // store setting.
        if (!relayer && !st.relay) MeshRelay.clear(app, pid)
        relayedLogged = System.currentTimeMillis()
        st.log(if (serviceForm) "relay: station on" else "mesh: on")
        MeshAware.start(app, adv(), aware)
        if (!serviceForm) later.execute { try { signStored(app) } catch (_: Exception) {} }
        if (serviceForm) tick = later.scheduleWithFixedDelay({ try { stationTick() } catch (_: Exception) {} }, 5, 5, TimeUnit.SECONDS)
        beatTask = later.scheduleWithFixedDelay({ try { heartbeat() } catch (_: Exception) {} }, 5, 5, TimeUnit.SECONDS)
        // The gateway tick first runs at 5 s, then every 10 s.
        gwTask = later.scheduleWithFixedDelay({ try { gwTick() } catch (_: Exception) {} }, 5_000, 10_000, TimeUnit.MILLISECONDS)
        healTask = later.scheduleWithFixedDelay({ healTask() }, MeshHeal.CHECK_MS, MeshHeal.CHECK_MS, TimeUnit.MILLISECONDS)
        if (!serviceForm) {
            warmTask = later.scheduleWithFixedDelay({ warmTask() }, MeshBtLink.WARM_MS, MeshBtLink.WARM_MS, TimeUnit.MILLISECONDS)
            pageTask = later.scheduleWithFixedDelay({ pageWantsTask(); guestAskTask() }, 5_000, 10_000, TimeUnit.MILLISECONDS)
        }
        wifiWatch(app)
        btWatch(app)
        tellState(app)
    }

    private fun convFixTask(context: Context) {
        try { convFix(context) } catch (_: Exception) {}
    }

    /** the sign key in use, and how the visible card relates to it */
    private fun logSignKey(store: MeshStore) {
        try {
            ml("alias: my old ids " + store.oldsSeen())
            val cardKey = store.card()?.optJSONObject("card")?.optString("sign_key") ?: ""
            val ownKey = MeshSign.pub() ?: ""
            ml("card sign key: " + when {
                cardKey.isEmpty() -> "none on my card"
                cardKey == ownKey -> "this install's"
                else -> "another install's (my card " + cardKey.take(10) + ", this install " + ownKey.take(10) +
                    "): others drop my pages until the card is renewed online"
            })
        } catch (_: Exception) {}
    }

    private fun pageWantsTask() {
        try { pageWants() } catch (_: Exception) {}
    }

    private fun warmTask() {
        try { warm() } catch (_: Exception) {}
    }

    private fun healTask() {
        try { healTick() } catch (_: Exception) {}
    }

    private fun guestAskTask() {
        try { guestAsk(null) } catch (_: Exception) {}
    }

    private fun wifiWatch(a: Context) {
        wifiWas = wifiOn(a)
        val r = WifiChangeReceiver(a)
        wifiRx = r
        try { a.registerReceiver(r,
            IntentFilter(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION)) } catch (_: Exception) {}
    }

    /** Wi-Fi toggled: re-advertise and re-discover with the same tariff. */
    internal fun wifiChanged(a: Context) {
        val cl = client ?: return
        val on = wifiOn(a)
        // Repeated broadcasts with no actual change are ignored.
        if (on == wifiWas) return
        wifiWas = on
        ml(if (on) "mesh: wifi on, nearby may use it" else "mesh: wifi off, nearby on Bluetooth only")
        try { cl.stopAdvertising() } catch (_: Exception) {}
        // A toggle starts a fresh backoff, so a retry scheduled for the old medium set is dropped.
        advRetry?.cancel(false); advTries = 0
        advertise(a, cl)
        try { cl.stopDiscovery() } catch (_: Exception) {}
        discover(a, cl, discLow)
    }

    private fun wifiUnwatch(c: Context) {
        wifiLater?.cancel(false)
        wifiLater = null
        // The receiver was registered on the application context, so it is unregistered there as
        // well.
        wifiRx?.let { try { (app ?: c.applicationContext).unregisterReceiver(it) } catch (_: Exception) {} }
        wifiRx = null; wifiWas = null
    }

    // treated as on when the check fails
    private fun btOn(a: Context) = try {
        (a.getSystemService("bluetooth") as? BluetoothManager)?.adapter?.isEnabled == true
    } catch (_: Exception) { true }

    private fun btWatch(a: Context) {
        btWas = btOn(a)
        // If Bluetooth is already off at start, that is logged once here, since no broadcast will
        // come for it.
        if (btWas == false) MeshStore.get(a).log("mesh: bluetooth is off: nearby goes over wi-fi aware only")
        val r = BtChangeReceiver(a)
        btRx = r
        try { a.registerReceiver(r,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)) } catch (_: Exception) {}
    }

    /** Bluetooth toggled: off stops the cluster and drops Bluetooth links;
     *  on re-advertises and re-discovers. */
    internal fun btChanged(a: Context) {
        val cl = client ?: return
        val on = btOn(a)
        if (on == btWas) return
        btWas = on
        MeshStore.get(a).log(if (on) "mesh: bluetooth is on: nearby uses it again"
            else "mesh: bluetooth is off: nearby goes over wi-fi aware only")
        // Nearby is stopped entirely, and every Bluetooth link is torn down. Pending finds, asks
        // and incoming requests are dropped so nothing waits on a link that is gone. The
        // advertising problem is cleared because advertising is down on purpose.
        if (!on) {
            try { cl.stopAdvertising(); cl.stopDiscovery(); cl.stopAllEndpoints() } catch (_: Exception) {}
            for (ep in eps.values.toList())
                if (ep.link == "bt") linkDead(ep, "bluetooth off")
            found.clear()
            asking.clear()
            incoming.clear()
            advRetry?.cancel(false); advTries = 0
            problem = ""
            problemCode = 0
        } else {
            // discLow carries the last requested discovery mode across the off period.
            advertise(a, cl)
            discover(a, cl, discLow)
        }
        tellState(a)
    }

    private fun btUnwatch(c: Context) {
        btRx?.let { try { (app ?: c.applicationContext).unregisterReceiver(it) } catch (_: Exception) {} }
        btRx = null; btWas = null
    }

    private fun advertise(a: Context, cl: ConnectionsClient) {
        if (!btOn(a)) return
        // Advertising runs low-power whenever Wi-Fi is off.
        try { cl.startAdvertising(adv(), SERVICE_ID, life, AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).setLowPower(!wifiOn(a)).build())
            .addOnSuccessListener { if (client === cl) { if (advTries > 0) ml("advertise: up again after $advTries tries"); advTries = 0; if (problem == "adv") { problem = ""; problemCode = 0; tellState(a) } } }
            .addOnFailureListener { e -> Log.w("PaddMesh", "advertise: ${e.message}"); problem = "adv"; problemCode = codeOf(e); tellState(a); advLater(a, cl) }
        } catch (e: Exception) { Log.w("PaddMesh", "advertise: ${e.message}"); problem = "adv"; problemCode = codeOf(e); advLater(a, cl) }
    }

    // retry a failed advertising start after a backoff
    private fun advLater(a: Context, cl: ConnectionsClient) {
        // Only the current client retries. A stopped or restarted mesh lets its pending failures
        // die here.
        if (client !== cl) return
        advTries++
        advRetry?.cancel(false)
        advRetry = later.schedule(Runnable { try { if (client === cl) {
            // Any advertising still registered on this client is stopped before starting again.
            try { cl.stopAdvertising() } catch (_: Exception) {}
            advertise(a, cl) } } catch (_: Exception) {} }, NearbyPlan.advRetryS(advTries).toLong(), TimeUnit.SECONDS)
    }

    // discovery runs low-power when asked to or when no Wi-Fi medium is available
    private fun discEffOf(a: Context, low: Boolean) =
        low || !NearbyPlan.wifiMediums(wifiOn(a), MeshAware.supported(a))

    private fun discover(a: Context, cl: ConnectionsClient, low: Boolean) {
        // With Bluetooth off, only the requested mode is kept, so the restart in btChanged uses
        // it.
        if (!btOn(a)) { discLow = low; return }
        discLow = low
        // The effective mode is kept so discoverAs can tell whether a restart would change
        // anything.
        discEff = discEffOf(a, low)
        try { cl.startDiscovery(SERVICE_ID, disc, DiscoveryOptions.Builder()
            .setStrategy(Strategy.P2P_CLUSTER).setLowPower(discEff).build())
            .addOnFailureListener { e -> Log.w("PaddMesh", "discover: ${e.message}"); problem = "disc"; problemCode = codeOf(e); tellState(a) }
        } catch (e: Exception) { Log.w("PaddMesh", "discover: ${e.message}"); problem = "disc"; problemCode = codeOf(e) }
    }

    /** Switch discovery between low-power and full; it is restarted only when
     *  the effective mode changes. */
    fun discoverAs(c: Context, low: Boolean) {
        val cl = client ?: return
        // Discovery is restarted only when the hold serves people. Otherwise the mode is only
        // recorded and takes effect at the next Wi-Fi or Bluetooth restart.
        if (hold.people) {
            val a = c.applicationContext
            if (discEffOf(a, low) != discEff) {
                try { cl.stopDiscovery() } catch (_: Exception) {}
                discover(a, cl, low)
                MeshStore.get(c).log(if (low) "mesh: low-power discovery" else "mesh: full discovery")
                return
            }
        }
        discLow = low
    }

    /** Is a peer link actually up? True when some endpoint is connected to a known peer. */
    fun peerNow(): Boolean = eps.values.any { it.connected && it.peer != null }

    @Volatile var lastPeerAt = 0L

    @Volatile var healLine: String = ""
        private set

    // Advertise again when Bluetooth discoverability changes.
    private fun checkFound(a: Context) {
        val cl = client ?: return
        if (station) return
        val bm = a.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: return
        val ad = bm.adapter ?: return
        val visible: Boolean
        try {
            if (!ad.isEnabled) return
            visible = ad.scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE
        } catch (e: SecurityException) {
            return
        }
        // quiet holds the inverse of visibility, so this is the last visibility seen; nothing runs
        // unless it actually changed.
        val wasVisible = !quiet
        if (wasVisible == visible) return
        quiet = !visible
        // The quiet flag is saved so it outlasts this process.
        a.getSharedPreferences("padd_mesh_adv", Context.MODE_PRIVATE)
            .edit().putBoolean("quiet", quiet).apply()
        tt("can be found: $visible, advertising as ${adv()}")
        try {
            cl.stopAdvertising()
        } catch (e: Exception) {
            Log.w("PaddMesh", "advertise again: ${e.message}")
        }
        // The pending advertise retry and its count are reset so the fresh advertise starts its
        // retries from zero.
        advRetry?.cancel(false)
        advTries = 0
        advertise(a, cl)
    }

    fun refit(c: Context) {
        // Restart when the station plan no longer matches the running mode.
        if (client == null) return
        val relay = MeshStore.get(c).plan(true)
        val wants = relay.relayService && !relay.ownCard
        // A restart is needed only when the station role or the forced relay flag differs from the
        // running one.
        if (wants != station || relay.relayForced != relayer) {
            stop(c)
            start(c)
        }
    }

    fun stop(c: Context) {
        val cl = client ?: return
        // Cleared first so scheduled tasks and callbacks that check client stop acting during the
        // teardown.
        client = null
        try {
            cl.stopAdvertising()
            cl.stopDiscovery()
            cl.stopAllEndpoints()
        } catch (e: Exception) {
        }
        MeshAware.stop(c)
        wifiUnwatch(c)
        btUnwatch(c)
        rangeStop()
        eps.clear()
        found.clear()
        cool.clear()
        quietEps.clear()
        tick?.cancel(false)
        tick = null
        beatTask?.cancel(false)
        beatTask = null
        outs.clear()
        deadAt.clear()
        warmTask?.cancel(false)
        warmTask = null
        pageTask?.cancel(false)
        pageTask = null
        gwTask?.cancel(false)
        gwTask = null
        if (app != null) ChirpGateway.stop()
        healTask?.cancel(false)
        healTask = null
        awareHeal.reset()
        nearbyHeal.reset()
        connecting.clear()
        healLine = ""
        advRetry?.cancel(false)
        advRetry = null
        advTries = 0
        retries.values.forEach { it.cancel(false) }
        retries.clear()
        fails.clear()
        tries.clear()
        asking.clear()
        incoming.clear()
        logRelayed(MeshStore.get(c))
        // Must run before station is reset below, or a station would log "mesh: off".
        MeshStore.get(c).log(if (station) "relay: station off" else "mesh: off")
        station = false
        relayer = false
        hold = MeshHold.phone()
        cuts.clear()
        tellState(c)
        tellPeers(c)
    }

    // Looks for stuck Wi-Fi Aware and Nearby links and restarts them.
    private fun healTick() {
        val app = MeshCore.app ?: return
        if (client == null) return
        val now = System.currentTimeMillis()
        val available = MeshAware.available(app)
        // An available Wi-Fi Aware that is still not attached 30 s after start counts as stuck.
        val seen = if (available && !MeshAware.attached() && now - startedAt > 30_000L) {
            MeshHeal.Seen(true, "not attached")
        } else {
            MeshHeal.aware(
                available, MeshAware.sendStuck(), MeshAware.sendFails(),
                MeshAware.sinceEventMs(), MeshAware.hadPeers()
            )
        }
        awareHeal.next(seen, now)?.let { step ->
            ml(step)
            MeshStore.get(app).log("mesh: $step")
            MeshAware.heal(seen.why)
        }
        val pending = asking + incoming
        // Entries no longer pending are dropped; putIfAbsent keeps the first-seen time, so the age
        // below grows until the attempt ends.
        connecting.keys.retainAll(pending)
        for (eid in pending) {
            connecting.putIfAbsent(eid, now)
        }
        val btOn = try {
            (app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.isEnabled == true
        } catch (e: Exception) {
            false
        }
        // Nearby healing is skipped while Bluetooth is off, so restarts are not spent on a radio
        // that cannot connect.
        if (btOn) {
            // With no pending attempt the age passed is 0.
            val oldest = connecting.values.minOrNull()
            val nearbySeen = MeshHeal.nearby(problem, problemCode, if (oldest != null) now - oldest else 0L)
            nearbyHeal.next(nearbySeen, now)?.let { step ->
                ml(step)
                MeshStore.get(app).log("mesh: $step")
                nearbyRestart(app)
            }
        }
        try {
            convFix(app, false)
        } catch (e: Exception) {
        }
        val line = MeshHeal.line(
            awareHeal.healing || nearbyHeal.healing,
            maxOf(awareHeal.failedInRow(), nearbyHeal.failedInRow()), ""
        )
        // State is pushed only when the line changes, not on every tick.
        if (line != healLine) {
            healLine = line
            ml("heal line '$line'")
            tellState(app)
        }
    }

    private fun nearbyRestart(a: Context) {
        val cl = client ?: return
        try {
            cl.stopAdvertising()
            cl.stopDiscovery()
            cl.stopAllEndpoints()
        } catch (e: Exception) {
        }
        // A copy is iterated because linkDead may change eps.
        for (ep in eps.values.toList()) {
            if (ep.link == "bt") linkDead(ep, "heal")
        }
        found.clear()
        asking.clear()
        incoming.clear()
        connecting.clear()
        retries.values.forEach { it.cancel(false) }
        retries.clear()
        fails.clear()
        tries.clear()
        advRetry?.cancel(false)
        advTries = 0
        problem = ""
        problemCode = 0
        // The restart waits 3 s and is skipped if the mesh was stopped or restarted meanwhile,
        // checked by the client being the same instance.
        later.schedule(Runnable {
            try {
                if (client === cl) {
                    advertise(a, cl)
                    discover(a, cl, discLow)
                }
            } catch (e: Exception) {
            }
        }, 3L, TimeUnit.SECONDS)
    }

    /**
     * -1 marks an error that carries no status code.
     */
    private fun codeOf(e: Exception): Int = (e as? ApiException)?.statusCode ?: -1

    fun gmsMissing(a: Context): List<String> {
        val pm = a.packageManager
        return MeshWhy.gmsMissing(Build.VERSION.SDK_INT) { p ->
            try {
                // A failed check counts as granted, so the permission is not reported missing.
                pm.checkPermission(p, GMS) == PackageManager.PERMISSION_GRANTED
            } catch (e: Exception) {
                true
            }
        }
    }

    fun locationOn(a: Context): Boolean = try {
        if (Build.VERSION.SDK_INT >= 28) {
            (a.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isLocationEnabled
        } else {
            Settings.Secure.getInt(a.contentResolver, "location_mode", 0) != 0
        }
    } catch (e: Exception) {
        // If the setting cannot be read, location is assumed on.
        true
    }

    private fun logWhy(a: Context, why: String, detail: String) {
        val line = if (why.isEmpty()) "" else "mesh: problem $why ($detail)"
        // Each distinct line is logged once; an empty why resets it so the same problem logs again
        // later. "play" and "perm" are tracked but never logged.
        if (line != loggedWhy) {
            loggedWhy = line
            if (line.isNotEmpty() && why != "play" && why != "perm") {
                MeshStore.get(a).log(line)
            }
        }
    }

    private fun ask(eid: String, name: String) {
        val cl = client ?: return
        if (btHold(eid, name)) return
        val ep = eps.getOrPut(eid) { Ep(eid, name) }
        // asking.add fails when a request to this endpoint is already pending, so no second
        // request is sent.
        if (ep.connected || !asking.add(eid)) return
        ep.asked = System.currentTimeMillis()
        try {
            // ep.asked acts as a token: the cut below acts only if no newer attempt has started on
            // this Ep.
            val asked = ep.asked
            // myName < name is true on at most one phone of a pair, and never while this phone is
            // not discoverable.
            val cut = MeshAsk.cutMs(myName < name && !quiet, fails[eid] ?: 0, cuts[name] ?: 0)
            if (cut != null) {
                // Give up on this attempt if it is still pending when the cut time runs out.
                later.schedule(Runnable {
                    // Whichever of the cut and the failure listener removes eid from asking first
                    // handles the failure; the other does nothing.
                    if (ep.asked == asked && asking.remove(eid)) {
                        tt("attempt cut $eid")
                        cuts.merge(name, 1, Int::plus)
                        try {
                            cl.disconnectFromEndpoint(eid)
                        } catch (e: Exception) {
                        }
                        if (!ep.connected) {
                            // The Ep is removed only if the map still holds this instance, not one
                            // made by a later attempt.
                            if (eps[eid] === ep) eps.remove(eid)
                        }
                        failed(eid, name, "slow")
                    }
                }, cut, TimeUnit.MILLISECONDS)
            }
            val up = app?.let { upgradeFor(it, name) } == true
            val dis = app?.let { disruptFor(it, name, up) } == true
            ep.out = true
            ep.up = up
            ep.dis = dis
            // Disruptive wins over balanced, which wins over non-disruptive.
            cl.requestConnection(adv(), eid, life, if (dis) UPGRADE_ANY else if (up) UPGRADE else NO_UPGRADE)
                .addOnSuccessListener { asking.remove(eid) }
                .addOnFailureListener { e ->
                    if (asking.remove(eid)) {
                        val code = codeOf(e)
                        // Duplicate-request codes and attempts that already connected are not
                        // counted as failures.
                        if (!duplicate(code) && !ep.connected) {
                            if (eps[eid] === ep) eps.remove(eid)
                            denied(e)
                            failed(eid, name, code.toString())
                        }
                    }
                }
        } catch (e: Exception) {
            // Covers requestConnection throwing before any listener can run.
            asking.remove(eid)
            denied(e)
            failed(eid, name, codeOf(e).toString())
        }
    }

    private fun denied(e: Exception) {
        if (e is SecurityException || e.cause is SecurityException) {
            problem = "disc"
            problemCode = codeOf(e)
            app?.let { tellState(it) }
        }
    }

    private fun failed(eid: String, name: String, why: String) {
        // Only endpoints still discovered while running are retried; anything else is forgotten.
        if (client != null && found.containsKey(eid)) {
            fails.merge(eid, 1, Int::plus)
            val now = System.currentTimeMillis()
            // Log at most once a minute per name.
            if (now - (failLogged[name] ?: 0L) >= 60_000L) {
                failLogged[name] = now
                app?.let { MeshStore.get(it).log("mesh: connect failed ($why), trying again") }
            }
            retry(eid)
            return
        }
        forget(eid)
    }

    private fun retry(eid: String) {
        if (client == null || !found.containsKey(eid)) return
        // Each retry raises the count, so the wait comes from waitS(1), waitS(2), ... per endpoint
        // until stop or a Nearby restart clears it.
        val n = tries.merge(eid, 1, Int::plus) ?: 1
        val wait = MeshAsk.waitS(n)
        // Any earlier scheduled retry is cancelled, so each endpoint has at most one pending.
        retries.remove(eid)?.cancel(false)
        retries[eid] = later.schedule(Runnable {
            try {
                again(eid)
            } catch (e: Exception) {
            }
        }, wait, TimeUnit.SECONDS)
    }
    private val found = ConcurrentHashMap<String, String>() // endpoint id -> name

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
        }, MeshBtLink.ACCEPT_WAIT_MS, TimeUnit.MILLISECONDS)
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
                transmit(ep, JSONObject().put("t", "ping").put("n", MeshBtLink.WARM_N).put("at", now))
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
        if (bytes.size > MAX_BYTES) return false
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

    // A connected Wi-Fi Aware endpoint with this id, if there is one.
    private fun awareEp(epId: String): Ep? {
        val ep = eps[epId]
        /**
         * Disconnected or Bluetooth endpoints give null, so a direct send to them finds no Aware
         * target.
         */
        return if (ep != null && ep.connected && ep.link == "aware") ep else null
    }

    fun chirpSend(epId: String?, o: JSONObject): Boolean {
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

    // Signed claims that each old id of mine is now my current one, dated to the current window.
    private fun myClaims(s: MeshStore): List<MeshAlt.Claim> {
        val me = s.myId()
        if (me.isEmpty()) return emptyList()
        val at = System.currentTimeMillis() / MeshAlt.EVERY_MS * MeshAlt.EVERY_MS
        return s.olds(me).keys.mapNotNull { old -> MeshSign.signBytes(MeshAlt.bytes(old, me, at))?.let { MeshAlt.Claim(old, me, at, it) } }
    }

    fun altNote(text: String) {
        val ctx = app ?: return
        val (from, claim) = MeshAlt.parseNote(text) ?: return
        val person = MeshAsk.person(MeshAsk.base(from))
        altIn(ctx, claim, { MeshCard.endpointName(it) == person }, "note")
    }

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

    /**
     * Sends our hello on a link. A station hello carries its place name but never a card; a phone
     * with no card of its own sends nothing.
     */
    private fun hello(ep: Ep) {
        val a = app ?: return
        val aw = if (MeshAware.supported(a)) 1 else 0
        val wn = if (onWifiNet(a)) 1 else 0
        if (station) {
            ep.sentCard = true
            transmit(
                ep,
                JSONObject()
                    .put("t", "hello")
                    .put("station", true)
                    .put("name", viaName)
                    .put("aw", aw)
                    .put("wn", wn)
                    .put("dev", dev(a))
            )
            return
        }
        val s = MeshStore.get(a)
        val card = s.card() ?: return
        // Gateway fields go in only when media goes via gateway: the hashes served now, plus gw=1
        // while a gateway is active.
        val withIdx: (JSONObject) -> JSONObject = { h ->
            if (!MeshMedia.viaGateway(false, station)) h
            else {
                val o = h.put("has", hasNow(a))
                if (MeshGateway.active(a) != null) o.put("gw", 1)
                o
            }
        }
        // The card goes out only while finding, or to a peer known by name or account;
        // anyone else gets a hello without it.
        val known = s.find ||
            s.knownNames().contains(MeshAsk.person(ep.name)) ||
            ep.peer?.let { s.known(it.account) } == true
        if (!known) {
            transmit(
                ep,
                withIdx(
                    JSONObject()
                        .put("t", "hello")
                        .put("find", "off")
                        .put("aw", aw)
                        .put("wn", wn)
                        .put("dev", dev(a))
                )
            )
            return
        }
        // sentCard keeps the reply paths in handle from sending our card again on this link.
        ep.sentCard = true
        val o = JSONObject()
            .put("t", "hello")
            .put("card", card.optJSONObject("card"))
            .put("sig", card.optString("sig"))
            .put("find", if (s.find) "on" else "off")
            .put("aw", aw)
            .put("wn", wn)
            .put("dev", dev(a))
        // Alternate-route claims are attached only when there are any.
        myClaims(s).takeIf { it.isNotEmpty() }?.let { cl ->
            o.put("alts", JSONArray().also { arr -> cl.forEach { arr.put(MeshAlt.json(it)) } })
        }
        transmit(ep, withIdx(o))
    }

    /**
     * Handles one inbound frame on a link. Ping and pong are answered before the context is
     * checked, so they work even before it is set.
     */
    private fun handle(ep: Ep, o: JSONObject) {
        // any inbound frame on a ranging link is a sample of the path
        if (rangeTask != null) rstat[rkey(ep)]?.rx = System.currentTimeMillis()
        // note traffic on the wifi aware link
        if (ep.link == "aware") used(ep.aw, o.optString("t"))
        if (o.optString("t") == "ping") {
            transmit(ep, JSONObject().put("t", "pong").put("n", o.optInt("n")).put("at", o.optLong("at")).put("m", model()))
            return
        }
        if (o.optString("t") == "pong") {
            // WARM_N marks the pong of a warmth probe
            if (o.optInt("n") == MeshBtLink.WARM_N) {
                ep.warmAt = 0L
                // The probe's own send time comes back in at, so this is the round trip on our
                // clock; it is clamped at zero in case the clock stepped back.
                warmRtt.add((System.currentTimeMillis() - o.optLong("at")).coerceAtLeast(0))
            } else rangePong(ep, o)
            return
        }
        // Every frame type below needs the context and is dropped without it.
        val a = app ?: return
        val s = MeshStore.get(a)
        val now = System.currentTimeMillis()
        when (o.optString("t")) {
            "hello" -> {
                // Gateway discovery rides the hello: the gateway flag and the
                // hashes the other side serves
                if (MeshMedia.viaGateway(false, station)) {
                    ep.gw = o.optInt("gw", 0) == 1
                    val hs = o.optJSONArray("has")
                    // hs!! cannot fail here: a missing array gives a length of zero and an empty
                    // range.
                    ep.has = (0 until (hs?.length() ?: 0)).map { hs!!.optString(it) }.toSet()
                    if (ep.gw) gwMedia(ep)
                    if (ep.has.isNotEmpty() && hs != null) askHas(ep, hs)
                }
                // remember what this peer says about its own net, whatever happens next
                if (o.has("wn") && ep.link == "bt" && !ep.name.startsWith("?")) {
                    peerNet[MeshAsk.base(ep.name)] = o.optInt("wn") == 1
                }
                // a bt link that can be upgraded may be torn down here to be remade
                if (o.has("aw") && awareHello(a, ep, o.optInt("aw") == 1)) return
                // the other side's device id lets older links to it be dropped
                if (ep.link == "bt" && o.optString("dev").length > 0 && ep.dev.isEmpty()) {
                    // The device id is taken only once per link, so older links are dropped only
                    // once.
                    ep.dev = o.optString("dev")
                    dropOlder(ep)
                }
                if (o.optBoolean("station", false)) {
                    // mark the link as a station before telling peers
                    val fresh = !ep.station
                    ep.station = true
                    ep.place = cleanName(o.optString("name", ""))
                    // Peers are told only on the first station hello of this link.
                    if (fresh) tellPeers(a)
                    return
                }
                val cj = o.optJSONObject("card")
                if (station) {
                    // A station only checks the card and cuts links whose card fails.
                    if (cj != null && MeshCard.check(cj, o.optString("sig", ""), now) == null) cut(ep)
                    return
                }
                if (cj == null) {
                    // Send our card back while finding, or when this peer is known by name.
                    if (!ep.sentCard && (s.find || s.knownNames().contains(MeshAsk.person(ep.name)))) hello(ep)
                    return
                }
                val peer = MeshCard.check(cj, o.optString("sig", ""), now)
                // A card that fails the check cuts the link.
                if (peer == null) {
                    cut(ep)
                    return
                }
                if (peer.id == s.myId()) {
                    // Our own card came back: mark the link as our own device when allowed.
                    if (MeshFastLink.ownDevice(ep.own)) {
                        ep.own = true
                        ml("own device linked " + MeshAsk.base(ep.name).take(8))
                    }
                    return
                }
                // Read before ep.peer is set, so it is true only for the first verified card on
                // this link.
                val first = ep.peer == null
                ep.peer = peer
                // a link first met as "?xxxx" gets its real name now that a card names it
                if (ep.name.startsWith("?") && ep.link == "bt") {
                    ep.name = MeshAsk.devName(MeshCard.endpointName(peer.id), o.optString("dev"))
                    dropOlder(ep)
                    if (o.has("aw")) awareHello(a, ep, o.optInt("aw") == 1)
                    // card verified, name real: say have
                    have(ep, true)
                }
                val wasKnown = s.peer(peer.id)
                s.putPeer(peer, now)
                // remember the signing key of every verified peer
                cj.optString("sign_key").takeIf { it.isNotEmpty() }?.let { s.noteSignKey(peer.id, it) }
                // alternate routes this peer advertises in its hello
                val peerId = peer.id
                // At most five alternates are read from one hello.
                o.optJSONArray("alts")?.let { arr ->
                    for (i in 0 until arr.length().coerceAtMost(5)) {
                        MeshAlt.fromJson(arr.optJSONObject(i))?.let { c -> altIn(a, c, { it == peerId }, "hello") }
                    }
                }
                // Logged for a new peer, or on a link's first card once the last log is over an
                // hour (3,600,000 ms) old; the time is saved in the store, so the hour holds
                // across links.
                if (first && (wasKnown == null || now - s.read { it.optJSONObject("peers")?.optJSONObject(peer.id)?.optLong("logged", 0) ?: 0 }.toLong() > HOUR)) {
                    s.edit { it.optJSONObject("peers")?.optJSONObject(peer.id)?.put("logged", now) }
                    val who = peer.name.ifEmpty { if (peer.username.isNotEmpty()) "@${peer.username}" else "someone" }
                    s.log("mesh: peer $who ${if (peer.verified) "verified" else "unverified"}")
                }
                // answer with our card if this peer's account is known
                if (!ep.sentCard && !peer.guest && s.known(peer.account)) hello(ep)
                // retry stored pages now that the peer is known
                flush(ep)
                tellPeers(a)
            }
            "find" -> onEnv(a, ep, o, now)
            "page" -> onEnv(a, ep, o, now)
            "st" -> onEnv(a, ep, o, now)
            "done" -> onEnv(a, ep, o, now)
            "have" -> onHave(a, ep, o, now)
            "want" -> if (o.optInt("gw", 0) == 1) gwWantIn(a, ep, o) else onWant(a, ep, o)
            "part" -> if (o.optInt("gw", 0) == 1) gwPartIn(a, ep, o) else onPart(a, ep, o)
            "found" -> onEnv(a, ep, o, now)
            "chirp-here", "chirp", "chirp-floor" -> {
                // A station relays chirps only when MeshChirp allows stations.
                if (station && !MeshChirp.stations()) return
                chirpIn(ep, o.optString("t"))
                chirpRelay.take(ep.id, o, now)
                if (!station) ChirpCore.meshIn(a, ep.id, o)
            }
            "chirp-ack" -> if (MeshPass.unknown(o)) onEnv(a, ep, o, now)
            else -> {
                // Types not named above, like chirp-ack, reach onEnv only when MeshPass.unknown
                // accepts them.
                if (MeshPass.unknown(o)) onEnv(a, ep, o, now)
            }
        }
    }

    /**
     * Acts on what a bt peer's hello says about its wifi aware: the link may be
     * torn down once so it can be remade. Returns true when it was.
     */
    private fun awareHello(a: Context, ep: Ep, aw: Boolean): Boolean {
        // Links still named "?xxxx" have no verified card yet and are left alone.
        if (ep.link != "bt" || ep.name.startsWith("?")) return false
        peerAware(a, ep.name, aw)
        val base = MeshAsk.base(ep.name)
        val up = upgradeFor(a, ep.name)
        val dis = disruptFor(a, ep.name, up)
        // Whether this base was already remade is passed along; the base is recorded before the
        // link is dropped.
        if (MeshFastLink.remake(ep.out, ep.up && (ep.dis || !dis), up, base in remade)) {
            remade.add(base)
            ml("link upgrade remake ${base.take(8)} (${if (MeshAware.supported(a)) "it has" else "this phone has"} no wifi aware)")
            // True tells the caller to stop handling the hello of a link that is now dead.
            linkDead(ep, "upgrade remake")
            return true
        }
        return false
    }

    // Dedup key of an envelope, by its type.
    private fun keyOf(o: JSONObject): String? {
        val idx = o.optString("id")
        val from = o.optJSONObject("from")?.let { it.optString("account").ifEmpty { it.optString("gid") } }.orEmpty()
        // The group part ends the st and page keys. A done with an empty id has no key (null), and
        // a find key holds exp, so a renewed find gets a new key.
        val group = NearbyPlan.groupKey(o.optJSONObject("body")?.optBoolean("group") == true, tags(o))
        return when (o.optString("t")) {
            "st" -> "s:$idx|${o.optString("st")}|$from|${o.optJSONObject("body")?.optString("id")?.takeIf { it.isNotEmpty() }?.let { "|$it" }.orEmpty()}$group"
            "done" -> idx.takeIf { it.isNotEmpty() }?.let { "d:$it" }
            "find" -> "f:${o.optString("q")}|$from|${o.optLong("exp")}"
            "page" -> "p:$idx$group"
            "found" -> "F:${o.optString("q")}|${o.optJSONObject("card")?.optString("account").orEmpty()}"
            else -> MeshPass.keyOf(o)
        }
    }

    /**
     * Null whenever keyOf gives no key.
     */
    private fun shortOf(o: JSONObject): String? = keyOf(o)?.let { MeshCard.short(it) }

    // Absolute lifetime: ten minutes for find/found, a week for the rest, cut to the
    // envelope's own exp, or else to a week after it was sent.
    private fun expOf(o: JSONObject, now: Long): Long {
        // E.g. a page with no exp sent two days ago: min(now + 7 days, sent_at + 7 days) leaves
        // five days. A find with exp 3 minutes ahead lives 3 minutes, not 10.
        return (
            (if (o.optString("t") == "find" || o.optString("t") == "found") FIND_MS else KEEP) +
                now
            )
            .coerceAtMost(
                o.optLong("exp", 0).takeIf { it > 0 }
                    ?: (o.optLong("sent_at", 0L).takeIf { it > 0L } ?: o.optLong("at", now)).plus(KEEP)
            )
    }

    // Sliding window: records `now` and answers true while fewer than `max` entries
    // fall within `windowMs`.
    private fun room(q: ArrayDeque<Long>, max: Int, windowMs: Long, now: Long): Boolean = synchronized(q) {
        // E.g. max 3, window 1000: entries 0, 200, 900 and now 1000 drop 0 (1000 - 0 >= 1000),
        // leaving two, so 1000 is added and the answer is true.
        while (q.isNotEmpty() && now - q.first() >= windowMs) q.removeFirst()
        // A refused call is not recorded, so refusals do not extend the block.
        if (q.size >= max) return false
        q.addLast(now)
        return true
    }

    private fun relaysNow(a: Context, s: MeshStore): Boolean {
        // Any failure reading the battery gives level -1 and not charging.
        val bm = try { a.getSystemService(BatteryManager::class.java) } catch (_: Exception) { null }
        val level = try { bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1 } catch (_: Exception) { -1 }
        val charging = try { bm?.isCharging == true } catch (_: Exception) { false }
        // lowN rises on every call, whatever the outcome.
        val go = MeshBudget.relaysNow(level, charging, lowN.incrementAndGet())
        // Low only at 0 to 19 % while not charging; an unknown level (-1) never counts as low.
        val low = level in 0..19 && !charging
        // Logged only when the low state flips, not on every call.
        if (low != lowSaid) {
            lowSaid = low
            s.log(if (low) "mesh: battery low ($level %), passing fewer pages along" else "mesh: battery ok, passing pages along again")
        }
        return go
    }

    private fun logRelayed(s: MeshStore) {
        if (relayed > 0) {
            s.log("mesh: relayed $relayed ${if (relayed == 1) "page" else "pages"}")
            relayed = 0
        }
        // Updated even when nothing was relayed and nothing logged.
        relayedLogged = System.currentTimeMillis()
    }

    /**
     * Sends to each connected endpoint except the one it came from. With an id, endpoints the
     * relay item already lists are skipped, a success is recorded, and the undo callback clears
     * that record if the send later fails. Only forwarded envelopes (except set) are written to
     * the pass log.
     */
    private fun spray(env: JSONObject, id: String?, except: Ep?) {
        val a = app ?: return
        val local = id?.let { mid -> MeshRelay.all(a, System.currentTimeMillis()).find { it.optString("r") == mid } }
        eps.values.forEach { ep ->
            if (ep.connected && ep !== except && (local == null || !MeshRelay.has(local, ep.name)) &&
                transmit(ep, env, if (id != null) { { MeshRelay.unsent(a, id, ep.name) } } else null)
            ) {
                if (id != null) MeshRelay.sent(a, id, ep.name)
                if (except != null) passLog(env, except.name, ep)
            }
        }
    }

    private fun myOwn(s: MeshStore): List<JSONObject> = s.read { j ->
        fun arr(k: String) = j.optJSONArray(k)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()
        // Keeps non-srv pages with at least one recipient lacking delivered_at. Entries with no
        // recips are left out. Every stout envelope is kept.
        arr("mine").filter { o
            -> !o.optBoolean("srv", false) &&
            o.optJSONObject("recips")?.keys()?.asSequence()
                ?.any { k -> o.optJSONObject("recips")?.optJSONObject(k)?.has("delivered_at") != true } == true
        }
            .mapNotNull { it.optJSONObject("env") } + arr("stout").mapNotNull { it.optJSONObject("env") }
    }

    private fun have(ep: Ep, again: Boolean = false) {
        val a = app ?: return
        val now = System.currentTimeMillis()
        val ids = JSONArray()
        MeshRelay.all(a, now).forEach { ids.put(it.optString("r")) }
        if (!station) {
            myOwn(MeshStore.get(a)).forEach { env ->
                if (expOf(env, now) >= now) {
                    shortOf(env)?.let { ids.put(it) }
                }
            }
        }
        transmit(
            ep,
            JSONObject().put("t", "have").put("ids", ids).also
                { if (again) it.put("again", 1) })
    }

    private fun reoffer(ep: Ep) {
        // Allows at most one pending re-offer per endpoint id. Further calls within the 3 seconds
        // do nothing.
        if (!reoffers.add(ep.id)) return
        later.schedule({
            reoffers.remove(ep.id)
            // Re-checks after the delay. The endpoint must still be the same Ep instance under
            // that id and still connected, so an endpoint that reconnected in the meantime gets no
            // stale offer.
            if (client != null && eps[ep.id] === ep && ep.connected) {
                ml("have again " + MeshAsk.base(ep.name).take(8) + " (a send did not arrive)")
                work.execute { have(ep, again = true) }
            }
        }, 3, TimeUnit.SECONDS)
    }

    private fun passLog(env: JSONObject, came: String, to: Ep) {
        val msg = passes.add(
            env.optString("t"), env.optString("id").ifEmpty { env.optString("q") },
            MeshAsk.base(came).ifEmpty { "?" }, MeshAsk.base(to.name), if (to.link == "aware") "aware" else to.medium
        )
        ml(msg)
    }

    private fun urgentFirst(l: List<JSONObject>, me: String): List<JSONObject> {
        // If two items share an "r" key, the later one wins. Ordered keys with no matching item
        // are dropped.
        val by = LinkedHashMap<String, JSONObject>(l.size * 2)
        for (i in l) {
            by[i.optString("r")] = i
        }
        return MeshQueue.sendOrder(l.map { MeshQueue.of(it, me) }).mapNotNull { by[it.key] }
    }

    private fun onHave(a: Context, ep: Ep, o: JSONObject, now: Long) {
        val peers = o.optJSONArray("ids")?.let { n -> List(n.length()) { n.optString(it) }.toSet() } ?: emptySet()
        // The reply carries no "again" flag, so two peers cannot keep asking each other forever.
        if (o.optInt("again", 0) == 1) have(ep)
        // A station uses an empty id, so any item with a non-empty "from" is logged as a pass.
        val me = if (station) "" else MeshStore.get(a).myId()
        urgentFirst(MeshRelay.all(a, now), me).forEach { item ->
            val id = item.optString("r")
            // The peer already holds this item, so it is marked as sent without sending it.
            if (peers.contains(id)) MeshRelay.sent(a, id, ep.name)
            else if (!MeshRelay.has(item, ep.name)) item.optJSONObject("env")?.let { env ->
                if (transmit(ep, env) { MeshRelay.unsent(a, id, ep.name) }) {
                    MeshRelay.sent(a, id, ep.name)
                    if (item.optString("from") != me) passLog(env, item.optString("came"), ep)
                }
            }
        }
        if (!station) {
            val peer = ep.peer?.id
            myOwn(MeshStore.get(a)).forEach { env ->
                if (expOf(env, now) >= now && shortOf(env) !in peers && (peer == null || MeshCard.tag(peer, env.optString("id")) !in tags(env))) transmit(
                    ep,
                    env
                )
            }
        }
    }

    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    private fun signOk(s: MeshStore, o: JSONObject, from: MeshCard.Peer): Boolean {
        val key = o.optJSONObject("from")?.optString("sign_key", "") ?: ""
        // An unsigned envelope is accepted only while its account has never been seen signing.
        // After one signed envelope from an account, its unsigned ones are dropped.
        if (key.isEmpty()) {
            val seen = s.read { j -> j.optJSONObject("signed")?.has(from.account) == true }
            if (seen) ml("dropped " + o.optString("t") + " " + o.optString("id").take(6) + ": not signed, and " + from.account.take(6) + " signs")
            return !seen
        }
        if (!MeshSign.verify(o, key)) {
            ml("dropped " + o.optString("t") + " " + o.optString("id").take(6) + ": signature did not check out (card " + from.account.take(6) + " key " + key.take(10) + ")")
            return false
        }
        val learn = s.read { j -> j.optJSONObject("signed")?.has(from.account) != true }
        // Stores the time this account was first seen signing, and never again.
        if (learn) s.edit { j -> s.obj(j, "signed").put(from.account, System.currentTimeMillis()) }
        return true
    }

    private fun cardAsk(ep: Ep) {
        val a = app ?: return
        if (station || MeshService.online(a)) return
        val pack = card(a) ?: return
        val from = pack.optJSONObject("card") ?: return
        if (from.optBoolean("guest", false) || from.optString("account").isEmpty()) return
        val mine = MeshSign.pub() ?: return
        // The card already carries this device's signing key, so no new card is needed.
        if (from.optString("sign_key") == mine) return
        val key = PageKey.load(a) ?: run { ml("card: no account key here yet (unlock Leafnote once)"); return }
        if (key.account != from.optString("account") || key.kid != from.optString("key_id")) return
        val now = System.currentTimeMillis()
        // Since lastCardAsk is shared by all endpoints, one card request goes out per 60 seconds
        // in total.
        if (now - lastCardAsk < 60000) return
        lastCardAsk = now
        val id = PagePlan.newId()
        val env = JSONObject().put("t", "st").put("st", "card").put("id", id)
            .put("from", from).put("sig", pack.optString("sig"))
            .put("to", JSONArray()).put("hops", 0).put("fwd", 1)
            .put("exp", now + DAY).put("at", now)
            .put("key_id", key.kid).put("sign_key", mine)
            .put(
                "proof",
                MeshSign.cardProof(
                    key.d,
                    "BCpdY8zCdAhQ5qJQqrXgV8P17Fs+/FCiWNlNrFoEqw+wIyfO3cSf/GY7wjoYCx/Vk+w0qiik/gSQbdvEwPF8xF8=",
                    key.account, key.kid, mine, now
                )
            )
        val ok = transmit(ep, env)
        ml("card: asked Leafnote for a signed card through " + ep.name + if (ok) "" else " (not sent)")
    }

    @Throws(JSONException::class)
    private fun onCardBack(a: Context, o: JSONObject) {
        val body = o.optJSONObject("body") ?: return
        val card = body.optJSONObject("card") ?: return
        val sig = body.optString("sig", "")
        val s = MeshStore.get(a)
        val peer = MeshCard.check(card, sig, System.currentTimeMillis())
        // Accepts only a verified, non-guest card for this account that carries this device's
        // signing key.
        if (peer == null || peer.guest || peer.account != s.myId() || card.optString("sign_key") != MeshSign.pub()) {
            ml("card: one came back that is not mine")
            return
        }
        val had = s.card()?.optJSONObject("card")?.optString("sign_key")
        // The same key is already stored, so no event or state update is repeated.
        if (had == card.optString("sign_key")) return
        s.setCard(JSONObject().put("card", card).put("sig", sig))
        ml("card: signed card arrived through a relay")
        s.log("mesh: signed card arrived through a relay")
        emit("meshCard", JSONObject())
        tellState(a)
    }

    @Throws(JSONException::class)
    private fun onRefused(a: Context, o: JSONObject) {
        val s = MeshStore.get(a)
        val id = o.optString("id")
        val reason = o.optJSONObject("body")?.optString("reason", "") ?: ""
        if (reason.isEmpty()) return
        // The refusal is marked seen before the page is searched. A repeat refusal for the same id
        // is ignored even when no page matched.
        if (s.seen("x:" + id)) return
        s.markSeen("x:" + id)
        val touched = s.edit { j
            ->
            val own = j.optJSONArray("mine")
            var found = false
            // Every own entry with this id is marked, not only the first.
            if (own != null) for (i in 0 until own.length()) {
                val e = own.optJSONObject(i)
                if (e != null && e.optString("id") == id) {
                    e.put("refused", reason)
                    found = true
                }
            }
            found
        }
        ml("refused " + id.take(6) + ": " + reason + if (touched) "" else " (no such page here)")
        if (touched) {
            s.log("mesh: page " + id + " not delivered: " + reason)
            emit("meshStatus", JSONObject().put("id", id).put("st", "refused").put("reason", reason))
            tellState(a)
        }
    }

    private fun onEnv(a: Context, ep: Ep, o: JSONObject, now: Long) {
        val s = MeshStore.get(a)
        val t = o.optString("t")
        val home = t == "find" || t == "found"
        // Hops outside 0..30 for find/found, or 0..100 for other kinds, are dropped.
        if (o.optInt("hops", 0) < 0 || o.optInt("hops", 0) > (if (home) MAX_FIND_HOPS else MAX_PAGE_HOPS)) return
        val exp = expOf(o, now)
        if (exp < now) return
        val server = MeshPass.unknown(o)
        // Envelopes MeshPass reports as unknown must also pass its check, with a limit of 100.
        if (server && !MeshPass.ok(o, now, exp, 100)) return
        // A done has no sender. A found must carry a valid card. A server envelope flagged srv may
        // have no valid sender, and every other envelope needs one.
        val from: MeshCard.Peer? = when {
            t == "done" -> null
            t == "found" -> MeshCard.check(o.optJSONObject("card"), o.optString("sig", ""), now)
                .also { if (it == null) return }
            server && o.optBoolean("srv", false) -> MeshCard.check(o.optJSONObject("from"), o.optString("sig", ""), now)
            else -> MeshCard.check(o.optJSONObject("from"), o.optString("sig", ""), now).also { if (it == null) return }
        }
        // The srv flag is only accepted on page and status envelopes that MeshPass reports as
        // unknown.
        if (o.optBoolean("srv", false) && t !in setOf("page", "st") && !server) return
        if (o.optBoolean("srv", false)) {
            if (!MeshCard.srvOk(o)) return
        } else {
            // Pages and status from a known, non-guest sender must carry a valid signature; card joins pass.
            if (t in setOf("page", "st") && o.optString("st") != "card") {
                if (from != null && !from.guest && !signOk(s, o, from)) return
            }
        }
        // Remember the sender's signing key when it sends one.
        from?.let { f ->
            o.optJSONObject("from")?.optString("sign_key")?.let { if (it.isNotEmpty()) s.noteSignKey(f.id, it) }
        }
        val me = if (station) "" else s.myId()

        if (!station && t == "st" && o.optString("st") == "card"
            && o.optBoolean("srv", false) && tags(o).contains(MeshCard.tag(me, o.optString("id")))) {
            onCardBack(a, o); return
        }
        if (!station && t == "st" && o.optString("st") == "refused"
            && o.optBoolean("srv", false) && tags(o).contains(MeshCard.tag(me, o.optString("id")))) {
            onRefused(a, o); return
        }

        // Echoes of this phone's own envelopes stop here.
        if (from != null && from.id == me) return
        // A server answer addressed to this phone (a guest's join) is taken here.
        if (server && !station && selfIn(a, o, now)) return

        val poster = when (t) {
            "find" -> false
            "found" -> tags(o).contains(MeshCard.tag(me, o.optString("q")))
            "page", "st" -> forMe(s, me, o.optString("id"), o)
            else -> false
        }
        val groupPass = poster && t == "page" && NearbyPlan.groupPassOn(
            false,
            o.optJSONObject("body")?.optBoolean("group") == true, tags(o).size
        )

        if (hold.route(poster, s.relay) == "mine") {
            when (t) {
                "found" -> { onFound(a, o, from!!); return }
                "page" -> {
                    onPage(a, o, from!!)
                    askMedia(ep)
                    if (ep.gw) gwMedia(ep)
                    else if (MeshMedia.viaGateway(false, station) && ep.peer?.id != from.id && MeshMedia.has(o.optJSONObject("body"))) carryAsk(ep, o.optString("id"))
                    // Only a group page addressed here goes on to be relayed; other pages for this
                    // phone stop once handled.
                    if (!groupPass) return
                }
                "st" -> { onSt(a, o, from!!); askMedia(ep); return }
            }
        }

        val sid = shortOf(o) ?: return
        // A repeat copy still records this link as one that already has it, then stops.
        if (s.seen("r:$sid")) { MeshRelay.sent(a, sid, ep.name); return }
        // The id is marked seen before a find is answered, so a second copy of the same find is
        // neither answered nor relayed.
        s.markSeen("r:$sid")

        // A find for this phone's own username is answered here and not relayed.
        if (t == "find" && !station && answerFind(a, o, from!!, now)) return
        // Others' finds are also looked up far away when this phone is a gateway.
        if (t == "find") work.execute { try { farFind(a, o.optString("q"), from!!.id, false) } catch (_: Exception) {} }

        if (t == "done") {
            // The original id is marked seen too, so a late copy of the cancelled envelope is not
            // relayed again.
            MeshRelay.remove(a, o.optString("id")); s.markSeen("r:${o.optString("id")}")
        }
        // A group page for this phone is relayed even when the route says drop.
        if (!groupPass && hold.route(false, s.relay) == "drop") return

        // All finds share one window of 30 per minute; other kinds get 60 per hour per sender, and
        // server-sent ones without a sender share the "srv" window. Done notices are never
        // limited.
        if (t == "find") { if (!room(findsIn, 30, 60_000, now)) return }
        else if (t != "done") {
            val d = perSender.getOrPut(from?.id ?: "srv") { ArrayDeque() }
            if (!room(d, 60, HOUR, now)) return
        }

        val hops = o.optInt("hops", 0) + 1
        // The limit is checked again after the increment, so an envelope that arrived at exactly
        // 30 (find/found) or 100 hops is not passed on.
        if (hops > (if (home) MAX_FIND_HOPS else MAX_PAGE_HOPS)) return
        // Hops are set on a copy, so the envelope handled above keeps its incoming count.
        val out = JSONObject(o.toString()).put("hops", hops)
        // Relayers stamp their name on pages that don't carry one yet.
        if (relayer && t == "page" && !out.has("via") && viaName.isNotEmpty()) out.put("via", viaName)

        // Finds, founds and done notices are always relayed; pages and status updates only when
        // relaysNow allows.
        if (t in setOf("find", "found", "done") || relaysNow(a, s)) {
            // Finds and founds are only sprayed, never stored for later relay.
            if (t !in setOf("find", "found")) {
                val dropped = MeshRelay.put(a, sid, out, exp, from?.id ?: "", ep.name, now)
                if (dropped > 0) s.log("mesh: dropped $dropped (store full)")
                if (t == "page") {
                    relayed++
                    if (now - relayedLogged > HOUR) logRelayed(s)
                }
                if (t == "page" || t == "st" || server) MeshGateway.upSoon(a)
            }
            spray(out, sid, ep)
            // Let a relayer carry the media along when the media policy allows it.
            if (MeshMedia.relayTakes(false, station, t, o.optJSONObject("body"), o.optInt("hops", 0), (if (home) MAX_FIND_HOPS else MAX_PAGE_HOPS)))
                carryFrom(ep, o.optString("id"))
        } else return
    }

    // Spreads a done for env so relays drop their stored copy.
    private fun done(a: Context, env: JSONObject) {
        val id = shortOf(env) ?: return
        val now = System.currentTimeMillis()
        // Done notices live for 864,000,000 ms, which is 10 days.
        val exp = now + DONE_MS
        val out = JSONObject().put("t", "done").put("id", id).put("hops", 0).put("fwd", 1).put("exp", exp)
        val outId = shortOf(out) ?: return
        val s = MeshStore.get(a)
        // Both ids are marked seen, so neither the original nor this done is relayed back to this
        // phone.
        s.markSeen("r:$id")
        s.markSeen("r:$outId")
        MeshRelay.put(a, outId, out, exp, s.myId(), null, now)
        spray(out, outId, null)
    }

    // Starts a search for a username over the mesh. The result arrives as a meshFound event.
    fun find(a: Context, username: String): JSONObject {
        val s = MeshStore.get(a)
        // For example, " @Alice" becomes "alice".
        val name = username.trim().removePrefix("@").lowercase(Locale.ROOT)
        // This keeps 3-20 characters that start with a letter or digit, with no run of two dots or
        // underscores and no trailing dot.
        if (!USER.matches(name) || Regex("[._]{2}").containsMatchIn(name) || name.endsWith(".")) {
            return JSONObject().put("error", "bad").put("message", "Use 3-20 letters, numbers, . or _")
        }
        val mine = card(a) ?: return JSONObject().put("error", "card")
            .put("message", Brand.t("Open Padd once with internet, then try again."))
        if (!active) return JSONObject().put("error", "off")
            .put("message", Brand.t("Find works while Padd reaches nearby phones."))
        val own = mine.optJSONObject("card")?.optString("username")?.lowercase(Locale.ROOT)
        if (own == name) return JSONObject().put("error", "self").put("message", "That\u2019s your username.")
        val now = System.currentTimeMillis()
        // The rate window is only checked after the earlier checks, so rejected input never uses
        // up a search.
        if (!room(myFinds, 5, 60_000, now)) {
            return JSONObject().put("error", "rate").put("message", "You searched 5 times this minute. Wait a little.")
        }
        val q = MeshCard.findQ(name)
        val env = JSONObject().put("t", "find").put("q", q)
            .put("from", mine.optJSONObject("card")).put("sig", mine.optString("sig")).put("hops", 0)
            .put("fwd", 1).put("exp", now + FIND_MS)
        // This phone's own find is marked seen so echoes of it are not relayed back.
        shortOf(env)?.let { s.markSeen("r:$it") }
        // onFound and the timeout both remove this entry; only the one that removes it emits
        // meshFound.
        finding[q] = name
        // Spraying runs on the work thread, not the caller's.
        work.execute { spray(env, null, null); try { farFind(a, q, s.myId(), true) } catch (_: Exception) {} }
        // Give up after 30 seconds without an answer.
        later.schedule(Runnable {
            if (finding.remove(q) != null) {
                s.log("mesh: find @$name not found")
                emit("meshFound", JSONObject().put("q", q).put("username", name).put("found", false))
            }
        }, 30L, TimeUnit.SECONDS)
        return JSONObject().put("ok", true).put("q", q)
    }

    // Answers a find that asks for this phone's username. True means the find stops here.
    private fun answerFind(a: Context, o: JSONObject, asker: MeshCard.Peer, now: Long): Boolean {
        val s = MeshStore.get(a)
        val mine = s.card() ?: return false
        val name = mine.optJSONObject("card")?.optString("username").orEmpty()
        // Returning false here lets a find that isn't for this phone keep travelling.
        if (!s.find || name.isEmpty() || MeshCard.findQ(name) != o.optString("q")) return false
        // A blocked asker gets no answer, but the find still stops here.
        if (!asker.guest && s.allowOf(asker.account) == "blocked") return true
        val f = JSONObject().put("t", "found").put("q", o.optString("q"))
            .put("card", mine.optJSONObject("card"))
            .put("sig", mine.optString("sig"))
            .put("to", org.json.JSONArray().put(MeshCard.tag(asker.id, o.optString("q"))))
            .put("hops", 0).put("fwd", 1).put("exp", now + FIND_MS)
        shortOf(f)?.let { s.markSeen("r:$it") }
        // Send straight to the asker when connected, else spray.
        val back = connected(asker.id)
        if (back == null || !transmit(back, f)) spray(f, null, null)
        return true
    }

    // Handles a found answer to one of this phone's own finds.
    private fun onFound(a: Context, o: JSONObject, peer: MeshCard.Peer) {
        val q = o.optString("q")
        // Answers to unknown or timed-out finds are ignored.
        val name = finding[q] ?: return
        // Guest cards, and cards whose username does not give q, are rejected.
        if (peer.guest || MeshCard.findQ(peer.username) != q) return
        finding.remove(q)
        val s = MeshStore.get(a)
        s.putPeer(peer, System.currentTimeMillis())
        s.log("mesh: find @$name found")
        emit("meshFound", JSONObject().put("q", q).put("username", name)
            .put("found", true).put("hops", o.optInt("hops", 0))
            .put("peer", peer.toJson().put("inRange", inRange(peer.id))))
        tellPeers(a)
    }

    // Sends what waits for the peer on ep: stored pages, then owed status updates.
    private fun flush(ep: Ep) {
        val a = app ?: return
        val pid = ep.peer?.id ?: return
        val s = MeshStore.get(a)
        // All ids the peer is known under.
        val kinIds = s.alias().ids(pid)
        val base = MeshAsk.base(ep.name)
        val now = System.currentTimeMillis()
        // My pages still owed to this peer, or to this device of it.
        val pages = s.read { flushFilter(kinIds, base.substringAfter(MeshAsk.DEV, ""), now, it) }
        for (env in pages) {
            if (transmit(ep, env)) {
                // One page can hold several cards, id is the card.
                val medId = env.optJSONObject("body")?.optString("id")?.takeIf { it.isNotEmpty() } ?: env.optString("id")
                devSent(s, medId, ep.name)
                s.log("mesh: page ${env.optString("id")} sent")
            }
        }
        // Take owed status updates for this peer out of the store; keep the rest.
        val mine = s.edit { b ->
            val stout = b.optJSONArray("stout") ?: JSONArray()
            val keep = JSONArray(); val out = mutableListOf<JSONObject>()
            for (i in 0 until stout.length()) {
                val x = stout.optJSONObject(i) ?: continue
                // An entry for this peer without an env is neither kept nor sent, so it is
                // dropped.
                if (x.optString("to") in kinIds) { if (x.optJSONObject("env") != null) out += x }
                else keep.put(x)
            }
            b.put("stout", keep); out
        }
        for (x in mine) {
            val e = x.optJSONObject("env") ?: continue
            // Owe it again when sending fails.
            if (!transmit(ep, e) { owe(s, x) }) owe(s, x)
        }
        askMedia(ep)
    }

    // My pages still owed to one of these recipients: the first recipient entry found decides,
    // and a delivered page only stays if it can still go to one of its devices.
    private fun flushFilter(
        set: Set<String>, s: String, l: Long, o: JSONObject
    ): List<JSONObject> {
        // With no "mine" array, nothing is owed.
        val a = o.optJSONArray("mine") ?: org.json.JSONArray()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .filter { !it.optBoolean("st") && !it.optBoolean("srv") && !it.optBoolean("deleted") }
            .filter { w ->
                val j = w.optJSONObject("recips") ?: return@filter false
                // Only the first id in the set with an entry in recips is checked; entries for
                // later ids are ignored.
                val e = set.firstNotNullOfOrNull { id -> j.optJSONObject(id) } ?: return@filter false
                // A missing or null delivered_at means the page is still owed.
                if (e.isNull("delivered_at") || !e.has("delivered_at")) return@filter true
                // A delivered page stays only if toDevice accepts its devices at this age. The age
                // is l minus the page's at, and the window is 604_800_000 ms, which is 7 days.
                MeshFastLink.toDevice(
                    (w.optJSONArray("devs")?.let { aa -> (0 until aa.length()).map { i -> aa.optString(i) } }).orEmpty(),
                    s, l - w.optLong("at"), KEEP)
            }.mapNotNull { it.optJSONObject("env") }
    }

    // Queue a page in "stout" unless one with the same envelope is already there.
    private fun owe(s: MeshStore, x: JSONObject) {
        s.edit {
            // The new array is attached inside the edit so that what is put into it is saved.
            val a = it.optJSONArray("stout") ?: org.json.JSONArray().also( { v -> it.put("stout", v) })
            // Envelopes are compared by their serialized text. If x has no env, it is skipped as
            // soon as any queued entry also lacks one.
            if ((0 until a.length()).none { i -> a.optJSONObject(i)?.optJSONObject("env")?.toString() == x.optJSONObject("env")?.toString() })
                a.put(x)
        }
    }

    // everyone tagged on a page
    private fun tags(o: JSONObject): Set<String> {
        val a = o.optJSONArray("to") ?: return emptySet()
        return (0 until a.length()).map { a.optString(it) }.toSet()
    }

    private fun card(a: Context): JSONObject? = MeshStore.get(a).card()

    // Is this page addressed to me or to one of my other ids.
    private fun forMe(s: MeshStore, me: String, id: String, o: JSONObject): Boolean {
        // With no id of my own, no page counts as mine.
        if (me.isEmpty()) return false
        val t = tags(o)
        // My main id is tried before the other ids from myIds.
        if (MeshCard.tag(me, id) in t) return true
        return s.myIds(me).any { MeshCard.tag(it, id) in t }
    }

    // A peer handed us a page. Open it only if one of its tags is ours and
    // its body is a text, voice or photo page with the same id.
    private fun onPage(a: Context, env: JSONObject, from: MeshCard.Peer) {
        val s = MeshStore.get(a)
        val id = env.optString("id")
        if (!id.matches(ID)) return
        if (!forMe(s, s.myId(), id, env)) return
        val body = env.optJSONObject("body") ?: return
        if (body.optString("id") != id) return                  // inner id differs from the envelope
        if (body.optString("kind") !in setOf("text", "voice", "photo")) return
        receive(a, from, id, body, env, null)
    }

    // The received page with this id, if any.
    private fun gotItem(s: MeshStore, id: String): JSONObject? = s.read { o ->
        (o.optJSONArray("got") ?: return@read null).run {
            (0 until length()).mapNotNull { optJSONObject(it) }
                .firstOrNull { it.optString("id") == id }
        }
    }

    private fun myWrapped(a: Context, body: JSONObject): WrappedKey? {
        // The stored page key's kid wins, and the card's key_id is only a fallback.
        val kid = PageKey.load(a)?.kid ?: card(a)?.optJSONObject("card")?.optString("key_id") ?: return null
        val keys = body.optJSONArray("keys") ?: return null
        val e = (0 until keys.length()).mapNotNull { keys.optJSONObject(it) }
            .firstOrNull { it.optString("key_id") == kid } ?: return null
        val w = e.optJSONObject("wrapped") ?: return null
        // The entry is rebuilt with my kid, and missing wrapped fields become empty strings.
        return WrappedKey.fromJson(JSONObject().put("key_id", kid)
            .put("epk", w.optString("epk"))
            .put("iv", w.optString("iv")).put("ct", w.optString("ct")))
    }

    // How a peer is shown: a guest by id, else my label for the account
    // or its @username
    private fun labelOf(s: MeshStore, p: MeshCard.Peer): String =
        if (p.guest) "guest:${p.id}"
        else s.labelOf(p.account, p)
            .ifEmpty { "@" + p.username }

    // My conversation with one peer: a guest by id, else derived from the account
    private fun convWith(s: MeshStore, p: MeshCard.Peer): String =
        if (p.guest) "guest:${p.id}" else MeshCard.convOf(s.convMe(), p.account)

    // Re-files pages whose stored conversation name is out of date.
    // Idempotent, safe to run often; with dump, logs every page's thread.
    private fun convFix(a: Context, dump: Boolean = true) {
        val s = MeshStore.get(a)
        val me = s.convMe()
        val mid = s.myId()
        // Without my id nothing is re-filed and nothing is dumped.
        if (mid.isEmpty()) return
        // got: pages from an account filed under my id's name move to my conversation name
        val refiled = if (me != mid && me.isNotEmpty()) s.edit { o ->
            var n = 0
            o.optJSONArray("got")?.let { it ->
                (0 until it.length()).forEach { i ->
                    val g = it.optJSONObject(i) ?: return@forEach
                    val account = g.optJSONObject("from")?.optString("account") ?: return@forEach
                    if (account.isNotEmpty() && g.optString("conv") == MeshCard.convOf(mid, account)) {
                        g.put("conv", MeshCard.convOf(me, account)); n++
                    }
                }
            }

            // mine: a group, a page with several recipients or a local one is
            // filed under my id's name, a page to a single recipient under my
            // conversation name
            o.optJSONArray("mine")?.let { it ->
                (0 until it.length()).forEach { i ->
                    val j = it.optJSONObject(i) ?: return@forEach
                    // The first key in recips names the other side used for the conversation name.
                    val other = j.optJSONObject("recips")?.keys()?.asSequence()
                        ?.firstOrNull() ?: return@forEach
                    // Any one of these makes the page shared.
                    val shared = (j.optJSONObject("recips")?.length() ?: 0) > 1 ||
                        j.optJSONObject("body")?.optBoolean("group") == true ||
                        j.optBoolean("local")
                    if (shared) {
                        if (j.optString("conv") == MeshCard.convOf(me, other)) {
                            j.put("conv", MeshCard.convOf(mid, other)); n++
                        }
                    } else if (j.optString("conv") == MeshCard.convOf(mid, other)) {
                        j.put("conv", MeshCard.convOf(me, other)); n++
                    }
                }
            }
            n
        } else 0
        // pages filed under a guest who has since paired move to that
        // account's conversation, mine and got, groups excepted
        val moved = s.edit { o ->
            var t = 0
            // Caches pairOf per guest id, so each guest is looked up once per pass.
            val pairs = HashMap<String, String>()
            for (k in listOf("got", "mine")) {
                o.optJSONArray(k)?.let { arr ->
                    (0 until arr.length()).forEach { i ->
                        val w = arr.optJSONObject(i) ?: return@forEach
                        val conv = w.optString("conv")
                        if (!conv.startsWith("guest:")) return@forEach
                        if (w.optJSONObject("body")?.optBoolean("group") == true) return@forEach
                        val gid = conv.removePrefix("guest:")
                        val account = pairs.getOrPut(gid) { s.pairOf(gid) }
                        // A guest who has not paired keeps its guest conversation.
                        if (account.isEmpty()) return@forEach
                        // Falls back to my id when there is no conversation name.
                        w.put("conv", MeshCard.convOf(if (me.isEmpty()) mid else me, account)); t++
                    }
                }
            }
            t
        }
        if (moved > 0) ml("conv: $moved pages of paired guests moved to their account's conversation")
        // State is only told when at least one page moved.
        if (refiled > 0 || moved > 0) tellState(a)
        // Even with no strays: log every page and who it points at, so a bad
        // thread can be followed instead of guessed at.
        if (dump) s.read { o ->
            for (k in listOf("mine", "got")) {
                val arr = o.optJSONArray(k) ?: continue
                (0 until arr.length()).forEach { i ->
                    val w = arr.optJSONObject(i) ?: return@forEach
                    // Recipient ids are cut to 6 characters and joined with "+". A sender is shown
                    // by account, or "g:" plus gid, cut to 8.
                    val to = if (k == "mine")
                        w.optJSONObject("recips")?.keys()?.asSequence()
                            ?.joinToString("+") { it.take(6) } ?: ""
                    else w.optJSONObject("from")?.let { f ->
                        f.optString("account").ifEmpty { "g:" + f.optString("gid") }
                    }?.take(8) ?: ""

                    // at is divided by 1000 to log whole seconds.
                    ml("conv dump " + k + " " + w.optString("id").take(6) + " conv " + w.optString("conv").take(8) + " other " + to + (if (w.optJSONObject("body")?.optBoolean("group") == true) " group" else "") + " at " + w.optLong("at") / 1000)
                }
            }
        }
    }

    /**
     * Stores one incoming page (or a reply) once, answers with receipts, and shows or holds it
     * according to the sender's allow state.
     */
    private fun receive(
        a: Context,
        from: MeshCard.Peer,
        id: String,
        body: JSONObject,
        env: JSONObject,
        replyTo: String?
    ) {
        val s = MeshStore.get(a)
        val now = System.currentTimeMillis()
        val key = "p:$id"
        // a page its sender has deleted is refused before it can surface
        if (s.seen("d:$id")) {
            s.markSeen(key)
            ml("receive ${id.take(6)}: deleted by its sender already")
            return
        }
        // A repeat copy is not stored again, but receipts are resent because the first ones may
        // not have arrived.
        if (s.seen(key)) {
            // already held: the sender still gets its receipts again
            gotItem(s, id)?.let {
                stTo(a, from.id, id, "delivered", far = it.optInt("hops", 0), via = it.optString("via", ""))
                if (it.has("seen_at")) stTo(a, from.id, id, "seen")
            }
            return
        }
        // Marked before any further work, so a second copy arriving meanwhile takes the receipts
        // branch above.
        s.markSeen(key)

        // what this page may do, decided once: a guest's state comes from the stored allow list
        val allow =
            if (!from.guest) s.allowOf(from.account)
            else NearbyPlan.guestState(from.id, s.read { o ->
                val list = o.optJSONArray("allow") ?: return@read emptyList<Pair<String, String>>()
                (0 until list.length()).mapNotNull { list.optJSONObject(it) }
                    .map { it.optString("account") to it.optString("state", "") }
            })
        // The sender's ask is answered only for these three states; an empty or other state sends
        // nothing back.
        if (env.optBoolean("ask", false) && allow in setOf("allowed", "never_urgent", "blocked")) {
            stTo(a, from.id, id, "allow", state = allow)
        }
        // blocked pages go no further
        if (allow == "blocked") return

        // a guest store with no state for this sender: did one of my own pages go to them?
        val reachedNow = allow.isEmpty() && s.guest() &&
            s.read {
                val mine = it.optJSONArray("mine") ?: return@read false
                (0 until mine.length()).any { i ->
                    mine.optJSONObject(i)?.optJSONObject("recips")?.has(from.id) == true
                }
            }
        val held = NearbyPlan.heldFor(allow, reachedNow)
        val label = labelOf(s, from)
        val conv = convWith(s, from)
        // Only a direct page from an allowed sender is shown as urgent; the stored entry below
        // keeps the sender's flag as sent.
        val urgent = replyTo == null && body.optBoolean("urgent", false) && allow == "allowed"

        val entry = JSONObject()
            .put("id", id)
            .put("env", env)
            .put("from", from.toJson().put("met", s.met(from.id)))
            .put("label", label)
            .put("conv", conv)
            .put("at", now)
            // sender's stamp; pages without one fall back to now
            .put("sent_at", env.optLong("sent_at", now))
            .put("held", held)
            .put("urgent", body.optBoolean("urgent", false))
            .put("body", body)
            .put("hops", env.optInt("hops", 0))
        if (replyTo != null) entry.put("reply_to", replyTo)
        // a reply never groups
        val groupConv =
            if (replyTo == null) NearbyPlan.groupConv(body.optBoolean("group", false), body.optString("conv", ""))
            else ""
        if (groupConv.isNotEmpty()) {
            entry.put("group", true).put("group_conv", groupConv)
            ml("mesh: group page ${id.take(6)}")
        }
        val via = viaOf(env)
        if (via.isNotEmpty()) entry.put("via", via)
        // Stored before the receipt goes out, so a later duplicate finds it through gotItem and
        // can resend receipts.
        s.edit { o -> s.arr(o, "got").put(entry) }
        ml(
            "receive ${replyTo?.let { "reply" } ?: body.optString("kind")} ${id.take(6)} " +
                    "from ${from.id.take(6)}${if (held) " held" else ""}"
        )
        stTo(a, from.id, id, "delivered", far = env.optInt("hops", 0), via = via)
        upOwn(a, env)
        if (!NearbyPlan.groupPassOn(false, body.optBoolean("group", false), tags(env).size)) done(a, env)
        // unknown kinds fall back to text
        val kind = replyTo?.let { "reply" }
            ?: body.optString("kind").takeIf { it in MeshMedia.KINDS } ?: "text"
        // Clip length is clamped to one minute, e.g. 90000 becomes 60000 and -5 becomes 0.
        val voiceMs = body.optInt("voice_ms", 0).coerceIn(0, 60_000)
        val item = PageIn(
            id, conv, label, kind,
            urgent,
            voiceMs, from.account, 0, from.name,
            body.optString("sealed_meta", ""),
            myWrapped(a, body),
        )
        if (held) {
            PageCore.meshAsk(a, label, from.name)
        } else {
            // Missing or unreadable prefs give null, and the page is still shown.
            val look: PagePrefs? = try {
                PagePlan.parsePrefs(JSONObject(PageCore.prefsJson(a) ?: "{}"))
            } catch (_: Exception) {
                null
            }
            // Minutes since midnight, e.g. 14:05 gives 845.
            val time = LocalTime.now()
            PageCore.meshShow(
                a, item, PagePlan.show(
                    urgent,
                    allow == "allowed",
                    look,
                    time.hour * 60 + time.minute,
                    PageCore.muted(a, if (groupConv.isEmpty()) conv else groupConv)
                )
            )
        }
        emit("meshPage", entry)
    }

    /**
     * Handles a status envelope about a page: receipts, replies and deletions.
     */
    private fun onSt(a: Context, env: JSONObject, from: MeshCard.Peer) {
        val s = MeshStore.get(a)
        val id = env.optString("id")
        val st = env.optString("st")
        if (!ID.matches(id) || !forMe(s, s.myId(), id, env)) {
            ml("st: not for me")
            return
        }
        if (st !in setOf("delivered", "seen", "gotit", "reply", "deleted")) {
            ml("st: unknown kind"); return
        }
        // deleted is its own act, not a status word
        if (st == "deleted") {
            onDeleted(a, id, from)
            return
        }
        // recorded as seen only once the receipt is upheld, further down
        val key = "s:$id|$st|${from.id}"
        if (s.seen(key)) {
            ml("st $st ${id.take(6)}: had it"); return
        }
        // a receipt stamped in the future is clamped to now
        val at = env.optLong("at", System.currentTimeMillis()).coerceAtMost(System.currentTimeMillis())
        // The "far" field wins; older envelopes carry only "hops".
        val far = env.optInt(if (!env.has("far")) "hops" else "far", 0)
        // Only a delivered receipt records the route it came by.
        if (!mark(s, id, from.id, st, at, far, if (st == "delivered") viaOf(env) else "")) {
            // no page of mine matched: the plan decides what happens to the receipt
            when (NearbyPlan.unmatchedSt(st, MeshService.online(a))) {
                "receive" -> {
                    val body = env.optJSONObject("body")
                    val rid = body?.optString("id") ?: ""
                    if (body == null || !ID.matches(rid) || body.optString("kind") != "reply") {
                        ml("st reply ${id.take(6)}: bad body"); return
                    }
                    ml("st reply ${id.take(6)}: to a page sent through the server, kept")
                    // receive dedups on the reply's own id, so a repeat of this status stores
                    // nothing twice.
                    receive(a, from, rid, body, env, replyTo = id)
                }
                "up" -> {
                    // Marked only here, so an offline miss below can be matched again once the
                    // page is known.
                    s.markSeen(key)
                    ml("st $st ${id.take(6)}: to a page sent through the server, up")
                    upOwn(a, env)
                }
                else -> {
                    ml("st $st ${id.take(6)}: no page of mine here (offline)"); return
                }
            }
            emit("meshStatus", JSONObject().put("id", id).put("account", from.id).put("st", st).put("at", at))
            return
        }
        s.markSeen(key)
        ml("st $st ${id.take(6)}: marked")
        if (st != "reply") upOwn(a, env)
        // Any receipt beyond delivered settles the page's media.
        if (st != "delivered") settleMedia(s, id)
        if (boosted(s, id)) {
            if (MeshService.online(a)) upload(a)
            MeshService.soon(a)
        }
        // a reply receipt carries the reply itself
        if (st == "reply") {
            env.optJSONObject("body")?.let { body ->
                val rid = body.optString("id")
                if (ID.matches(rid) && body.optString("kind") == "reply") {
                    receive(a, from, rid, body, env, replyTo = id)
                }
            }
        }
        emit("meshStatus", JSONObject().put("id", id).put("account", from.id).put("st", st).put("at", at))
    }

    private fun onDeleted(a: Context, id: String, from: MeshCard.Peer) {
        val s = MeshStore.get(a)
        if (s.seen("d:$id")) {
            ml("st deleted ${id.take(6)}: had it")
            return
        }
        // A delete may arrive before its page; the d: mark below still makes receive refuse that
        // page later.
        val held = gotItem(s, id)
        // only the page's own sender may delete it
        if (held != null && held.optJSONObject("from")?.optString("id") != from.id) {
            ml("st deleted ${id.take(6)}: not its sender")
            return
        }
        s.markSeen("d:$id")
        if (held == null) {
            ml("st deleted ${id.take(6)}: before its page, kept")
            return
        }
        // keep the card, drop its words
        val gone = s.edit { o ->
            val got = o.optJSONArray("got") ?: return@edit null
            val entry = (0 until got.length()).mapNotNull { got.optJSONObject(it) }
                .firstOrNull { it.optString("id") == id } ?: return@edit null
            val kind = entry.optJSONObject("body")?.optString("kind") ?: "text"
            // Only id and kind survive, and the envelope's copy of the body is removed too.
            entry.put("deleted", true).put("body", JSONObject().put("id", id).put("kind", kind))
            entry.optJSONObject("env")?.remove("body")
            entry
        }
        s.dropMedia(id)
        // Group pages are handled under their group conversation, others under their own.
        val conv = gone?.optString("group_conv")?.ifEmpty { null } ?: gone?.optString("conv") ?: ""
        PageCore.onHandled(a, id, conv)
        ml("st deleted ${id.take(6)}: words and clip gone")
        if (gone != null) emit("meshPage", gone)
    }

    // records a receipt on one recipient of one of my pages; false when no such page or recipient is held
    private fun mark(s: MeshStore, id: String, who: String, st: String, at: Long, far: Int, via: String = ""): Boolean {
        // Set only on the first delivery for this recipient, so the log line is written once.
        var fresh = false
        val matched = s.edit { o ->
            val mine = o.optJSONArray("mine") ?: return@edit false
            val page = (0 until mine.length()).mapNotNull { mine.optJSONObject(it) }
                .firstOrNull { it.optString("id") == id } ?: return@edit false
            val r = page.optJSONObject("recips")?.optJSONObject(who) ?: return@edit false
            if (!r.has("delivered_at")) {
                r.put("delivered_at", at)
                fresh = true
            }
            // The first receipt sets "far"; later delivered receipts may only lower it, and it is
            // kept within 0..100, e.g. 150 becomes 100.
            if (!r.has("far") || (st == "delivered" && r.optInt("far", 0) > far)) {
                r.put("far", far.coerceIn(0, 100))
            }
            if (via.isNotEmpty() && !r.has("via")) r.put("via", via)
            // Any receipt other than delivered counts as seen.
            if (st != "delivered" && !r.has("seen_at")) r.put("seen_at", at)
            if ((st == "gotit" || st == "reply") && !r.has("answered_at")) r.put("answered_at", at)
            true
        }
        if (fresh) {
            s.log(if (boosted(s, id)) "mesh: reached nearby ${id.take(6)}" else "mesh: page $id delivered nearby")
        }
        return matched
    }

    // sends a signed status to one peer, or queues it and sprays it when the peer is not reachable
    private fun stTo(
        a: Context,
        toId: String,
        id: String,
        st: String,
        body: JSONObject? = null,
        far: Int = -1,
        via: String = "",
        state: String = ""
    ) {
        // Without my own card nothing is sent or queued.
        val me = card(a) ?: return
        val now = System.currentTimeMillis()
        val env = JSONObject()
            .put("t", "st")
            .put("id", id)
            .put("from", me.optJSONObject("card"))
            .put("sig", me.optString("sig"))
            .put("to", JSONArray().put(MeshCard.tag(toId, id)))
            .put("hops", 0)
            .put("fwd", 1)
            .put("exp", now + KEEP)
            .put("st", st)
            .put("at", now)
        if (state.isNotEmpty()) env.put("state", state)
        if (far >= 0) env.put("far", far)
        if (via.isNotEmpty()) env.put("via", via)
        if (body != null) env.put("body", body)
        // Signed only once every field is in place.
        MeshSign.sign(env)
        val ep = connected(toId)
        if (ep != null && transmit(ep, env)) {
            ml("stTo $st ${id.take(6)}: sent")
            return
        }
        // Kept with its recipient so it can be sent again later, and also sprayed to any linked
        // peers now.
        MeshStore.get(a).edit { o ->
            MeshStore.get(a).arr(o, "stout").put(JSONObject().put("to", toId).put("env", env))
        }
        val linked = eps.values.count { it.connected }
        ml("stTo $st ${id.take(6)}: queued, peer ${if (ep == null) "not linked" else "send failed"}, $linked linked")
        spray(env, null, null)
    }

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
        if (!env.has("exp")) env.put("exp", now + KEEP)
        val json = env.toString()
        // The size is measured before the card, "sig" and "fwd" are added, so the sent envelope
        // can be a little larger than 32 KB.
        if (json.toByteArray().size > MAX_BYTES) return JSONObject().put("error", "too_long")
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
        if (mine.count { now - it.optLong("at") < HOUR } >= 60) return JSONObject().put("error", "rate")
            .put("message", "You sent 60 pages in the last hour. Wait a little and try again.")
        // The urgent cap is counted per recipient.
        if (urgent) meta.optJSONArray("recips")?.let { r -> for (i in 0 until r.length()) { val p = r.optString(i)
            val n = mine.count { m -> m.optBoolean("urgent") && now - m.optLong("at") < HOUR &&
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
                it.optBoolean("boost", false) && !it.optBoolean("srv", false) && now - it.optLong("at", 0) < DAY &&
                    it.optJSONObject("recips")?.let { r -> r.keys().asSequence().any { k -> r.optJSONObject(k)?.has("delivered_at") != true } } == true } } ?: 0 }
    }

    // ── BOOST ────────────────────────────────────────────────────
    //
    // A boost is signed once, stored in `mine` for its single recipient
    // and handed to the mesh; unless the envelope already has an exp,
    // it is held for 7 days.

    fun boost(a: Context, env: JSONObject, meta: JSONObject, media: ByteArray?): JSONObject {
        val s = MeshStore.get(a)
        val now = System.currentTimeMillis()
        val pid = env.optString("id")
        val body = env.optJSONObject("body")
        val isAnswer = env.optString("t") == "st" && env.optString("st") == "reply"
        val gid = body?.optString("id") ?: ""
        // A page needs a body id equal to its envelope id and a kind of text, voice or photo. An
        // answer (t "st", st "reply") has its own body id and kind "reply".
        if (body == null || !ID.matches(pid) || !ID.matches(gid)
            || (env.optString("t") != "page" && !isAnswer)
            || (!isAnswer && gid != pid)
            || (if (isAnswer) body.optString("kind") != "reply"
                else body.optString("kind") !in listOf("text", "voice", "photo"))) {
            return JSONObject().put("error", "bad")
        }
        // A present exp is kept; otherwise 7 days.
        if (!env.has("exp")) env.put("exp", now + KEEP)
        // exp and fwd are put in before signOwn, so the signed envelope already carries them.
        env.put("fwd", 1)
        signOwn(a, env, "boost")
        val raw = env.toString()
        // This is measured on the UTF-8 bytes of the signed envelope. The caller's env has already
        // been changed by then, even when this returns an error.
        if (raw.toByteArray(Charsets.UTF_8).size > MAX_BYTES) {
            return JSONObject().put("error", "too_long")
        }
        // Exactly one non-empty recipient is accepted.
        val recips = meta.optJSONArray("recips") ?: JSONArray()
        val rec = JSONObject()
        for (i in 0 until recips.length()) {
            // Empty or missing entries are skipped. Repeated ids collapse into one key, so ["x",
            // "x"] counts as one recipient.
            recips.optString(i)?.takeIf { it.isNotEmpty() }?.let { rec.put(it, JSONObject()) }
        }
        if (rec.length() != 1) return JSONObject().put("error", "bad")

        // Stored only once: an existing copy in `mine` is left as it is.
        if (mineItem(s, gid) == null) {
            // For an answer, the mine entry and one stout entry per recipient are written in the
            // same edit.
            s.edit { d ->
                s.arr(d, "mine").put(JSONObject()
                    .put("id", gid).put("env", env).put("body", body)
                    .put("kind", if (isAnswer) "reply" else body.optString("kind"))
                    .put("path", if (isAnswer) "/$pid/answer" else "")
                    .put("conv", meta.optString("conv", "")).put("at", now)
                    .put("urgent", body.optBoolean("urgent", false))
                    .put("recips", rec).put("st", isAnswer)
                    .put("labels", meta.optJSONObject("labels") ?: JSONObject())
                    .put("label", meta.optString("label", ""))
                    .put("boost", true)
                    .apply { if (isAnswer) put("reply_to", pid) })
                if (isAnswer) rec.keys().forEach { to ->
                    s.arr(d, "stout").put(JSONObject().put("to", to).put("env", env))
                }
            }
            // Media is stored only with the first copy, and only when it splits into at least one
            // part.
            if (media != null && MeshMedia.has(body) && MeshMedia.partsOf(media.size) > 0) {
                s.putMedia(gid, media)
            }
        }
        // A repeated boost of an already stored id still updates this and sends again.
        s.boostAt = now
        var sent = 0
        // sent counts only direct device deliveries. A recipient that isn't connected, or whose
        // delivery fails, gets the envelope sprayed to the mesh.
        rec.keys().forEach { to ->
            if (connected(to) == null || !toDevices(s, gid, to, env)) spray(env, null, null)
            else sent++
        }
        tellState(a)
        return JSONObject().put("ok", true).put("sent", sent).put("id", gid)
    }

    // Signs an own envelope. If our card belongs to the same account as
    // env.from, the card and its signature are put in first.
    private fun signOwn(a: Context, env: org.json.JSONObject, why: String) {
        val own = card(a)
        // The card replaces env.from only when both carry the same non-empty account.
        val from = (own?.optJSONObject("card"))?.takeIf {
            it.optString("account").isNotEmpty() &&
                it.optString("account") == env.optJSONObject("from")?.optString("account")
        }
        if (own != null && from != null) {
            env.put("from", from).put("sig", own.optString("sig"))
        }
        MeshSign.sign(env)
        // The card's sign_key doesn't verify this signature: log it.
        val wire = env.optJSONObject("from")?.optString("sign_key").orEmpty()
        // A mismatch is only logged: the envelope keeps its signature and goes out anyway.
        if (wire.isNotEmpty() && !MeshSign.verify(env, wire))
            ml("my $why ${env.optString("id").take(6)}: its card says key ${wire.take(10)}," +
               " this install ${MeshSign.pub().orEmpty().take(10)}: others will drop it")
    }

    // Signs stored envelopes in `mine` and `stout` that are from one of my
    // ids, carry a sign_key and have no esig yet.
    private fun signStored(a: Context) {
        val s = MeshStore.get(a)
        val mine = s.myIds()
        // signOwn changes the stored envelopes in place inside the edit, so the new fields are
        // kept. n counts the envelopes handed to signOwn.
        val signed = s.edit { d ->
            var n = 0
            for (arrName in listOf("mine", "stout")) {
                val arr = d.optJSONArray(arrName) ?: continue
                for (i in 0 until arr.length()) {
                    val env = arr.optJSONObject(i)?.optJSONObject("env") ?: continue
                    val fr = env.optJSONObject("from") ?: continue
                    if (env.optString("esig").isNotEmpty()) continue
                    if (fr.optString("sign_key").isEmpty()) continue // no account key
                    // The account is the identity; gid is used only when the account is empty.
                    val ident = fr.optString("account").ifEmpty { fr.optString("gid") }
                    if (ident in mine) { signOwn(a, env, "stored"); n++ }
                }
            }
            n
        }
        if (signed > 0) ml("signed $signed of my stored pages that went unsigned (manual route)")
    }

    // ── BOOST STATE ──────────────────────────────────────────────

    fun boostDone(a: Context, id: String) {
        val s = MeshStore.get(a)
        // Only a known boost is changed. Every mine entry with this id gets srv.
        if (!boosted(s, id)) return
        s.edit { d ->
            d.optJSONArray("mine")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                    .filter { it.optString("id") == id }.forEach { it.put("srv", true) }
            }
        }
        // Confirmed by the server: the stored media goes.
        s.dropMedia(id)
        MeshService.soon(a)
    }

    // Posts the recipients' delivered/seen/answered times to base/<id>/nearby
    // when they changed. Returns true once the boost is done with.
    private fun boostUp(a: Context, base: String, x: JSONObject, s: MeshStore): Boolean {
        val id = x.optString("id")
        val rec = x.optJSONObject("recips") ?: return true
        val arr = JSONArray()
        for (acct in rec.keys()) {
            val ack = rec.optJSONObject(acct)
            if (ack == null || !ack.has("delivered_at")) continue
            arr.put(JSONObject()
                .put("account", acct).put("delivered_at", ack.optLong("delivered_at"))
                .put("seen_at", if (ack.has("seen_at")) ack.optLong("seen_at") else JSONObject.NULL)
                .put("answered_at", if (ack.has("answered_at")) ack.optLong("answered_at") else JSONObject.NULL))
        }
        // Done after a day, or earlier once every recipient answered.
        val age = System.currentTimeMillis() - x.optLong("at", 0)
        // 24 h is 86,400,000 ms. An entry without at counts from 0, so it is complete at once.
        // With no recipients, all() is true.
        val complete = age > DAY || rec.keys().asSequence()
            .all { acct -> rec.optJSONObject(acct)?.has("answered_at") == true }
        // Only post when the state changed since the last post.
        if (arr.length() == 0 || arr.toString() == x.optString("posted", "")) return complete
        val resp = PageCore.http(a, "POST", base + "/" + id + "/nearby",
            JSONObject().put("nearby", arr).toString(), 8000)
        if (resp.status in 200..299) {
            s.edit { d ->
                d.optJSONArray("mine")?.let { mineArr ->
                    (0 until mineArr.length()).mapNotNull { mineArr.optJSONObject(it) }
                        .filter { it.optString("id") == id }.forEach { it.put("posted", arr.toString()) }
                }
            }
            return complete
        }
        // Any other failure returns false, so the boost is tried again later.
        return resp.status == 404 // the server doesn't know it
    }

    fun seen(a: Context, id: String) {
        val s = MeshStore.get(a)
        val got = gotItem(s, id) ?: return
        // The seen state goes out only the first time.
        if (got.has("seen_at")) return
        s.edit { d -> d.optJSONArray("got")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .filter { it.optString("id") == id }.forEach { it.put("seen_at", System.currentTimeMillis()) } } }
        MeshCard.Peer.fromJson(got.optJSONObject("from"))?.let { stTo(a, it.id, id, "seen") }
    }

    // Sends a "gotit" state to the sender of a received page.
    fun gotIt(a: Context, id: String): Boolean {
        // Not in `got`: false.
        val got = gotItem(MeshStore.get(a), id) ?: return false
        // Once answered, no gotit is sent, and true is still returned.
        if (got.has("answered_at")) return true // already answered
        val from = MeshCard.Peer.fromJson(got.optJSONObject("from")) ?: return true
        val tag = card(a) ?: return true // no own card: nothing sent
        val env = JSONObject().put("t", "st").put("id", id)
            .put("from", tag.optJSONObject("card")).put("sig", tag.optString("sig"))
            .put("to", JSONArray().put(MeshCard.tag(from.id, id)))
            .put("hops", 0).put("fwd", 1)
            .put("exp", System.currentTimeMillis() + KEEP)
            .put("st", "gotit").put("at", System.currentTimeMillis())
        send(a, env, JSONObject().put("conv", got.optString("conv"))
            .put("path", "/$id/answer").put("recips", JSONArray().put(from.id)), null)
        return true
    }

    // Stores an allow choice; when offline and not for a guest, it is also
    // sent as state on the latest page received from that account.
    fun allowChoice(a: Context, account: String, email: String, state: String) {
        val s = MeshStore.get(a)
        s.edit { applyAllowChoice(s, state, account, email, it) }
        // The choice is recorded in every case. Only the state send depends on being offline
        // and not a guest.
        if (MeshService.online(a) || email.startsWith("guest:")) return
        // The latest page is the one with the largest at.
        val got = s.read { d -> d.optJSONArray("got")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .filter { it.optJSONObject("from")?.optString("id") == account }
                .maxByOrNull { it.optLong("at") } } } ?: return
        stTo(a, account, got.optString("id"), "allow", state = state)
    }

    /** Records [state] for [account] in the allow list and, once allowed, releases its held messages. */
    private fun applyAllowChoice(store: MeshStore, state: String, account: String, email: String, o: JSONObject) {
        val allow = store.arr(o, "allow")
        val found = (0 until allow.length()).mapNotNull { allow.optJSONObject(it) }
            .find { it.optString("account") == account }
        // The existing entry is updated in place, so each account appears at most once.
        if (found != null) {
            found.put("state", state)
        } else {
            allow.put(JSONObject().put("account", account).put("email", email).put("state", state))
        }
        // Empty and guest emails are not queued.
        if (email.isNotEmpty() && !email.startsWith("guest:")) {
            store.arr(o, "allowq").put(JSONObject().put("email", email).put("state", state))
        }
        // Other states leave held messages held.
        if (state == "allowed" || state == "never_urgent") {
            val got = o.optJSONArray("got") ?: return
            (0 until got.length()).mapNotNull { got.optJSONObject(it) }
                .filter { it.optJSONObject("from")?.optString("id") == account }
                .forEach { it.put("held", false) }
        }
    }

    fun peersJson(a: Context): JSONArray {
        val s = MeshStore.get(a)
        val mine = s.myId()
        // Read once, so the whole list is built from a single snapshot of the volatile field.
        val hold = hold
        val stored = s.peers().map { (peer, seen) ->
            MeshHold.Peer(peer.toJson(), seen, s.met(peer.id), linkOf(peer.id))
        }
        val live = eps.values.filter { it.connected && it.station }
            .map { MeshHold.Station(it.name, it.place, it.link) }
        return hold.peers(mine, stored, live).also { heardIn(a, it, mine) }
    }

    /** Adds peers heard over Chirp to [out], or marks already listed ones as in range. */
    private fun heardIn(a: Context, out: JSONArray, me: String) {
        val recent = ChirpCore.heard(a)
        val now = System.currentTimeMillis()
        for ((id, name, dnd) in recent) {
            if (id == me) continue
            // Already listed: only mark it as in range.
            val atRange = (0 until out.length()).mapNotNull { out.optJSONObject(it) }.find { it.optString("id") == id }
            if (atRange != null) {
                // Only a peer not yet in range gets its link set to "aware". Peers already in
                // range keep their link.
                if (!atRange.optBoolean("inRange")) atRange.put("inRange", true).put("link", "aware")
                continue
            }
            // A do-not-disturb peer is never added, though an existing entry for it is still
            // marked above.
            if (dnd) continue
            out.put(JSONObject().put("id", id).put("name", name.ifEmpty { "Someone" })
                .put("inRange", true).put("link", "aware").put("seen", now)
                .put("met", false).put("verified", false).put("heard", true))
        }
    }

    /** What Settings shows: radio state, live peers and whether anything is waiting. */
    fun stateJson(a: Context): JSONObject {
        val s = MeshStore.get(a)
        var waiting = 0
        // Counts own messages that still have an undelivered recipient.
        s.read { d ->
            val mine = d.optJSONArray("mine") ?: return@read
            for (m in (0 until mine.length()).mapNotNull { mine.optJSONObject(it) }) {
                if (m.optBoolean("st")) continue
                val recips = m.optJSONObject("recips") ?: continue
                // A message counts as waiting if any single recipient lacks "delivered_at".
                // Messages flagged "st" are skipped.
                val pending = recips.keys().asSequence().any { id -> recips.optJSONObject(id)?.has("delivered_at") != true }
                if (pending) waiting++
            }
        }
        // Google Play Services may be absent or fail to answer.
        val supported = try { GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(a) == ConnectionResult.SUCCESS } catch (e: Exception) { false }
        val gms = if (supported && MeshService.permsOk(a)) gmsMissing(a) else emptyList()
        val gps = gms.isNotEmpty() || !supported || !MeshService.permsOk(a) || locationOn(a)
        val why = MeshWhy.why(supported, MeshService.permsOk(a), gms, gps, active, problem)
        logWhy(a, why, MeshWhy.detail(why, gms, problemCode))
        val out = JSONObject().put("supported", supported)
            .put("problem", why)
            .put("code", if (why == "disc" || why == "adv") problemCode else 0)
            .put("on", s.on).put("find", s.find)
            .put("relay", s.relay).put("offline", !MeshService.online(a)).put("active", active)
            .put("ready", s.card() != null).put("perms", MeshService.permsOk(a))
            .put("peers", peersJson(a)).put("outbox", waiting)
            .put("give", giveOf(a))
            .put("guest", s.guest())
            .put("station", s.stationOn)
        s.gacct()?.let { out.put("gacct", it) }
        // Parsed from text so the returned array is a separate copy of the stored one.
        s.read { d -> d.optJSONArray("aliasq") }?.takeIf { it.length() > 0 }?.let { out.put("aliasq", JSONArray(it.toString())) }
        return out
            .put("always", s.always)
            .put("disaster", s.disaster)
            .put("boost", MeshService.boosting)
            .put("gateway", (MeshService.running || RelayService.running) && hold.gateway(MeshService.online(a), s.disaster, s.relay))
    }

    /**
     * Where this install came from. One of:
     *  - "play"  installed by the Play Store, or installed as splits.
     *  - "apk"   a single sideloaded APK, or a beta build that bundles the free APK.
     *  - "none"  a beta build without the bundled free APK.
     */
    fun giveOf(a: Context): String {
        if (a.packageName.endsWith(".beta")) {
            // Listing assets can throw, which is treated as having no bundled APK.
            return try { if (a.assets.list("")?.contains(FREE_APK) == true) "apk" else "none" } catch (e: Exception) { "none" }
        }
        val play = try { installer(a) } catch (e: Exception) { null }
        val noSplits = a.applicationInfo.splitSourceDirs.isNullOrEmpty()
        // Split APKs count as Play even when the installer is unknown.
        return if (play == "com.android.vending" || !noSplits) "play" else "apk"
    }

    /** The package name of whatever installed us. */
    private fun installer(a: Context): String? {
        // API 30 and above use getInstallSourceInfo. Older versions fall back to the deprecated
        // call.
        if (Build.VERSION.SDK_INT >= 30)
            return a.packageManager.getInstallSourceInfo(a.packageName).installingPackageName
        @Suppress("DEPRECATION")
        return a.packageManager.getInstallerPackageName(a.packageName)
    }

    fun tellPeers(a: Context) {
        if (peerNow()) lastPeerAt = System.currentTimeMillis()
        val peers = peersJson(a)
        // Log the peer line only when it changes.
        val line = MeshPeerLog.line(peers)
        if (line != peersLine) { peersLine = line; ml(line) }
        emit("meshPeers", JSONObject().put("peers", peers))
    }

    fun tellState(a: Context) { emit("meshState", stateJson(a)) }

    // ===== Finding who is near =====

    /** Range stats are keyed by the endpoint's name. */
    private fun peerKey(ep: Ep): String = ep.name

    /** One measured link, not one measured person: the person can be on two of them. */
    private fun rkey(ep: Ep): String = peerKey(ep) + "|" + ep.link

    private fun shown(ep: Ep): String =
        ep.peer?.let { it.name.ifEmpty { if (it.username.isNotEmpty()) "@" + it.username else "Someone" } }
            ?: if (ep.station) "Relay station" else Brand.t("Padd phone")

    /** The phone's model, prefixed with its maker unless the maker is Google or already in the model name. */
    fun model(): String {
        val name = Build.MODEL ?: ""
        val maker = Build.MANUFACTURER ?: ""
        if (maker.isEmpty()) return name
        if (maker.equals("Google", true) || name.startsWith(maker, true)) return name
        // Maker "acme" and model "X1" give "Acme X1".
        return "${maker.substring(0, 1).uppercase(Locale.ROOT) + maker.substring(1)} $name"
    }

    /** Pings every connected endpoint every two seconds for the next ten minutes. */
    fun rangeStart(a: Context) {
        app = app ?: a.applicationContext
        rangeUntil = System.currentTimeMillis() + 600000L
        // A second call while pinging only pushes the deadline out. The stats are kept, and no
        // second task is started.
        if (rangeTask != null) return
        rstat.clear()
        // A task run by scheduleWithFixedDelay stops for good once a run throws, so every error is
        // swallowed here to keep the pings going.
        rangeTask = rangeEx.scheduleWithFixedDelay({
            try { rangeTick() } catch (e: Exception) { }
        }, 0L, 2L, TimeUnit.SECONDS)
    }

    fun rangeStop() {
        rangeTask?.cancel(false)
        rangeTask = null
    }

    private fun rangeTick() {
        val now = System.currentTimeMillis()
        if (now > rangeUntil) {
            rangeStop()
            return
        }
        // Never reset, so ping numbers keep rising across range sessions.
        rangeN++
        val n = rangeN
        val connected = eps.values.filter { it.connected }
        for (ep in connected) {
            val rs = rstat.getOrPut(rkey(ep)) { Rs(peerKey(ep), ep.link) }
            // Refreshed every tick, since the peer's details may arrive after the link does.
            rs.name = shown(ep)
            synchronized(rs.sent) {
                rs.sent.addLast(n to now)
                // Keeps the last 20 pings, about 40 seconds at one ping every two seconds.
                while (rs.sent.size > 20) rs.sent.removeFirst()
            }
            transmit(ep, JSONObject().put("t", "ping").put("n", n).put("at", now))
        }
        val live = connected.map { rkey(it) }.toSet()
        // Links that are gone still count the missed ping.
        for ((key, rs) in rstat) {
            // Nothing is sent on a gone link, but its window still grows, so its "ok" count falls
            // behind its "sent" count.
            if (key !in live) {
                synchronized(rs.sent) {
                    rs.sent.addLast(n to now)
                    while (rs.sent.size > 20) rs.sent.removeFirst()
                }
            }
        }
        emit("meshRange", rangeJson(System.currentTimeMillis(), live))
    }

    private fun rangePong(ep: Ep, o: JSONObject) {
        // Pongs from links that were never pinged are ignored.
        val rs = rstat[rkey(ep)] ?: return
        val now = System.currentTimeMillis()
        rs.rx = now
        // The model name is capped at 40 characters.
        o.optString("m").takeIf { it.isNotEmpty() }?.let { rs.model = it.take(40) }
        val n = o.optInt("n")
        val at = o.optLong("at")
        // Only answers to a ping we still remember count towards the round trip.
        val ours = synchronized(rs.sent) { rs.sent.any { it.first == n && it.second == at } }
        // Clamped at zero in case the clock stepped back. A ping sent at 1000 and answered at 1180
        // gives 180 ms.
        if (ours) rs.rtt[n] = (now - at).coerceAtLeast(0L)
    }

    private fun linkJson(rs: Rs, on: Boolean, now: Long): JSONObject {
        val sent = synchronized(rs.sent) { rs.sent.toList() }
        val rtts = sent.mapNotNull { rs.rtt[it.first] }
        // Round trips for pings no longer in the window are dropped, so this map holds at most the
        // same 20 entries.
        rs.rtt.keys.retainAll(sent.map { it.first }.toSet())
        // Average of the last five answered round trips, or -1 if none. For 100, 200, 300, 400,
        // 500 and 600 it gives 400.
        return JSONObject().put("on", on).put("ok", rtts.size).put("sent", sent.size)
            .put("rtt", if (rtts.isEmpty()) -1L else rtts.takeLast(5).average().toLong())
            .put("heard", if (rs.rx > 0L) now - rs.rx else -1L)
    }

    /**
     * Groups range stats by peer key into one entry per peer, with its links keyed by link kind.
     * "heard" is the time since the newest receive, or -1 if nothing was ever received. For
     * example, rx 1000 and now 4000 give 3000.
     */
    private fun rangeJson(now: Long, live: Set<String>): JSONObject {
        val peers = JSONArray()
        for ((id, links) in rstat.values.groupBy { it.key }) {
            val lj = JSONObject()
            var name = ""; var model = ""; var heard = 0L
            for (rs in links) {
                // A link counts as live only when "id|link" is in the set built from connected
                // endpoints.
                lj.put(rs.link, linkJson(rs, "$id|${rs.link}" in live, now))
                heard = max(heard, rs.rx)
                // The last non-empty name or model among a peer's links wins.
                if (rs.name.isNotEmpty()) name = rs.name
                if (rs.model.isNotEmpty()) model = rs.model
            }
            peers.put(JSONObject().put("id", id).put("name", name).put("model", model)
                .put("heard", if (heard > 0) now - heard else -1L).put("links", lj))
        }
        return JSONObject().put("peers", peers)
    }

    // Log one range line per peer heard at this distance; returns how many peers.
    fun rangeMark(a: Context, meters: Int): Int {
        val now = System.currentTimeMillis()
        val peers = rangeJson(now, eps.values.filter { it.connected }.map(::rkey).toSet())
            .optJSONArray("peers") ?: JSONArray()
        val st = MeshStore.get(a)
        for (i in 0 until peers.length()) {
            val p = peers.optJSONObject(i) ?: continue
            val links = p.optJSONObject("links") ?: JSONObject()
            fun leg(key: String, lab: String): String {
                val obj = links.optJSONObject(key)
                if (obj != null) return "${lab} ${obj.optInt("ok")}/${obj.optInt("sent")}"
                return "${lab} none"
            }
            // For example "bt 3/5 · aware none" means bt had 3 of 5 ok and no aware link was seen.
            val outcome = leg("bt","bt")+ " · " + leg("aware","aware")
            st.log("range: ${meters} m · ${outcome} · ${model()} -> ${p.optString("model").ifEmpty{"phone"}}")
        }
        // With no peers, the distance is still logged once, and the method returns 0.
        if (peers.length() == 0) st.log("range: ${meters} m · no phone nearby · ${model()}")
        return peers.length()
    }
    // Control characters become spaces, whitespace runs collapse, and the
    // name is capped at 40 code points.
    fun cleanName(s: String): String {
        var t = s.replace(Regex("[\\u0000-\\u001f\\u007f-\\u009f]"), " ")
            .replace(Regex("\\s+"), " ").trim()
        if (t.codePointCount(0, t.length) > 40)
            // offsetByCodePoints keeps a surrogate pair whole, so the cut never splits a
            // character.
            t = t.substring(0, t.offsetByCodePoints(0, 40))
        return t
    }

    // A page heard over the air names where it came from.
    private fun viaOf(env: JSONObject): String = cleanName(env.optString("via", ""))

    // A name cut less than a minute ago is not called again yet.
    private fun cooling(name: String): Boolean =
        System.currentTimeMillis() - (cool[name] ?: 0L) < 60_000L

    private fun stationTick() {
        if (client == null) return
        val now = System.currentTimeMillis()
        // Idle links are cut and their names cool down.
        for (ep in eps.values) if (ep.connected && MeshAwareLink.idleCut(
            ep.link == "aware", MeshAware.discovered(ep.name),
            now - ep.io, 20_000L)) {
            // Cooling starts at the cut, so the calling loop below skips this name for a minute.
            cut(ep, "idle"); cool[ep.name] = now
        }
        // Entries older than ten minutes are dropped. Cooling only looks back one minute, so
        // nothing it needs is lost.
        cool.entries.removeAll { now - it.value > 600_000 }
        // Call out to found phones that are neither linked, cooling nor asked just now
        for ((eid, nm) in found) {
            val ep = eps[eid]
            if (ep?.connected == true) continue
            if (cooling(nm)) continue
            // An endpoint asked within the last 15 seconds is left alone.
            if (ep != null && now - ep.asked < 15_000) continue
            // Skip a phone already linked over bt.
            if (eps.values.any { it.connected && it.name == nm && it.link == "bt" }) continue
            ask(eid, nm)
        }
        app?.let { tellState(it) }
    }

    // Count one more passed page today; a new day starts over at zero.
    private fun passed(a: Context) {
        val day = LocalDate.now().toString()
        MeshStore.get(a).stationEdit {
            // The day is reset before the increment, so the first pass of a new day stores 1.
            if (it.optString("day") != day) { it.put("day", day); it.put("passed", 0) }
            it.put("passed", it.optInt("passed") + 1)
        }
    }
    fun passedToday(a: Context): Int = MeshStore.get(a).station().let {
        // A count stored on another day reads as 0 without being rewritten.
        if (it != null && it.optString("day") == LocalDate.now().toString()) it.optInt("passed") else 0 }

    // Distinct phones linked right now.
    fun linked(): Int = eps.values.filter { it.connected }.map { it.name }.toSet().size

    // Relay rows this phone may upload.
    fun uploadable(a: Context, now: Long): List<JSONObject> {
        val me = MeshStore.get(a).myId()
        return MeshRelay.all(a, now).filter { row ->
            val env = row.optJSONObject("env") ?: return@filter false
            !MeshChirp.refused(env.optString("t"), "upload") && MeshPass.uploadable(env, me, false)
        }
    }

    // Take the takedowns down and forward them. Returns how many went out.
    fun takeDown(a: Context, list: List<JSONObject>): Int {
        val store = MeshStore.get(a)
        val now = System.currentTimeMillis()
        var taken = 0
        for (o in list) {
            val t = o.optString("t")
            if (MeshChirp.refused(t, "takeDown")) continue
            if (!MeshPass.takeable(o, now)) continue
            val exp = expOf(o, now)
            // Expired envelopes are not relayed.
            if (exp < now) continue
            val short = shortOf(o) ?: continue
            if (store.seen("r:$short")) continue
            // It is marked seen before relaying, so a repeat later in this list or in a later call
            // is skipped.
            store.markSeen("r:$short")
            // A page without a via gets this door's name.
            val fwd = JSONObject(o.toString())
            if (fwd.optString("t") == "page" && !fwd.has("via") && viaName.isNotEmpty()) {
                fwd.put("via", viaName)
            }
            val author = fwd.optJSONObject("from")?.optString("account") ?: ""
            MeshRelay.put(a, short, fwd, exp, author, null, now)
            work.execute { spray(fwd, short, null) }
            taken++
        }
        // The kinds count the whole list, including skipped entries.
        val kinds = list.groupingBy { it.optString("t") }.eachCount()
        ml("takeDown $taken of ${list.size} (${kinds.entries.joinToString(" "){"${it.key} ${it.value}"}})")
        return taken
    }

    // Put the sign key into a guest's card; a changed card is kept unsigned.
    private fun guestCardNow(s: MeshStore) {
        val set = s.card() ?: return
        val cur = set.optJSONObject("card") ?: return
        val want = MeshCard.guestCard(cur, MeshSign.pub(), true)
        if (want.toString() != cur.toString()) {
            // The signature is emptied because it no longer matches the changed card.
            s.edit { it.put("card", JSONObject().put("card", want).put("sig", "")) }
            ml("guest: card has its sign key now")
        }
    }

    // A guest asks the mesh to join, proving it with the guest key.
    private fun guestAsk(from: Ep?) {
        val a = app ?: return
        val s = MeshStore.get(a)
        // Only a guest phone that is not a station and holds no account yet asks.
        if (station || !s.guest() || s.gacct() != null) return
        guestCardNow(s)
        val set = card(a) ?: return
        val cur = set.optJSONObject("card") ?: return
        val signKey = cur.optString("sign_key")
        if (signKey.isEmpty() || cur.optString("ed") != "pagerr") return
        // One ask per minute tops
        val now = System.currentTimeMillis()
        if (now - lastGuestAsk < 60_000) return
        // The time is stored before the key is loaded, so a failed load still waits the full
        // minute.
        lastGuestAsk = now
        // Any failure reading the guest key counts as no key.
        val gk = try { PageKey.loadGuest(a)?.let { PageSeal.b64u(JSONObject(it).optString("d")) } } catch (e: Exception) { null }
            ?: run {
                ml("guest: no guest key here")
                return
            }
        val wish = NearbyPlan.guestUp(cur, PagePlan.newId(), now,
            MeshSign.guestProof(gk, MeshCard.PROOF_PUB, cur.optString("gid"), cur.optString("key_id"), signKey, now))
        MeshSign.sign(wish)
        val lid = shortOf(wish) ?: return
        // Our own ask is not taken in again.
        s.markSeen("r:$lid")
        // The ask stays in the relay for a day (86,400,000 ms).
        MeshRelay.put(a, lid, wish, now + DAY, s.myId(), null, now)
        // With no asking endpoint, or when sending to it fails, the ask is sprayed to everyone
        // instead.
        if (!(from?.let { transmit(it, wish) } ?: false)) work.execute { spray(wish, lid, null) }
        MeshGateway.upSoon(a)
        ml("guest: asked to join through ${from?.let { MeshAsk.base(it.name).take(8) }?:"the phones nearby"}")
    }

    // A gateway answered this guest's ask: keep the account it gave.
    private fun onGuestBack(a: Context, o: JSONObject) {
        val s = MeshStore.get(a)
        val body = o.optJSONObject("body")
        val now = System.currentTimeMillis()
        // A non-guest passes an empty id here.
        val acct = NearbyPlan.guestBack(body, if (s.guest()) s.myId() else "", now) ?: run { ml("guest: an answer that is not mine"); return }
        // The same answer again changes nothing.
        if (s.gacct()?.optString("code") == acct.optString("code")) return
        s.edit { it.put("gacct", acct) }
        // Learn the account as an alias of the guest id.
        acct.optString("account").takeIf { it.isNotEmpty() }?.let { aid ->
            s.learnAlias(aid, acct.optString("gid"))
        }
        // Drop this phone's own guest asks from the relay.
        for (w in MeshRelay.all(a, now)) {
            val e = w.optJSONObject("env") ?: continue
            if (e.optString("st") == "guestup"
                && e.optJSONObject("from")?.optString("gid") == s.myId()) MeshRelay.remove(a, w.optString("r"))
        }
        ml("guest: joined through a gateway (link ${acct.optString("code")})")
        s.log("mesh: your link is ready")
        guestName(a)
        emit("meshGuest", JSONObject(acct.toString()))
        tellState(a)
    }

    // Handle an envelope addressed to this phone; true when it was taken.
    private fun selfIn(a: Context, o: JSONObject, now: Long): Boolean {
        val me = MeshStore.get(a).myId()
        // An empty own id means nothing is taken as addressed here.
        if (me.isEmpty() || !forMe(MeshStore.get(a), me, o.optString("id"), o)) return false
        when (o.optString("t")) {
            "guestup" -> onGuestBack(a, o)
            "page" -> { val p = MeshCard.check(o.optJSONObject("from"), o.optString("sig", ""), now) ?: return false; onPage(a, o, p) }
            "st" -> { val p = MeshCard.check(o.optJSONObject("from"), o.optString("sig", ""), now) ?: return false; onSt(a, o, p) }
            else -> return false
        }
        return true
    }

    // A guest with an account advertises under it, so phones that know the account know the guest.
    fun guestName(a: Context) {
        val s = MeshStore.get(a)
        val cl = client ?: return
        if (station) return
        val name = MeshAsk.devName(MeshCard.endpointName(s.convMe()), dev(a))
        if (name == myName) return
        myName = name
        try { cl.stopAdvertising() } catch (_: Exception) {}
        advertise(a, cl)
    }

    // The same question from the same asker is looked up far away at most
    // once in this window.
    private const val FIND_TTL = 60_000L

    // How long a far answer stays valid on the mesh.
    private const val ANSWERED_TTL = 600_000L

    // Looks a find up through the active gateway and, if the card it returns
    // checks out, answers it: for our own find directly, otherwise to the asker.
    private fun farFind(a: Context, q: String, askerId: String, mine: Boolean) {
        val gateway = MeshGateway.active(a) ?: return
        val now = System.currentTimeMillis()
        val key = "$q|$askerId"
        // A pair never asked before reads as time 0, so the first lookup always passes. A repeat
        // within FIND_TTL (60 s) is dropped.
        if (now - (farAsked[key] ?: 0L) < FIND_TTL) return
        // The cap is kept by clearing every entry at once. After a clear, any pair can be looked
        // up again straight away.
        if (farAsked.size > 500) farAsked.clear()
        // The pair is stamped before the gateway call, so a lookup that finds nothing still blocks
        // repeats for the whole window.
        farAsked[key] = now
        val far = gateway.findFar(q) ?: return
        val f = JSONObject().put("t", "found").put("q", q)
            .put("card", far.optJSONObject("card")).put("sig", far.optString("sig"))
            .put("to", JSONArray().put(MeshCard.tag(askerId, q))).put("hops", 0)
            .put("fwd", 1).put("exp", now + ANSWERED_TTL)
        // The card is checked before either branch, so an answer that does not check out reaches
        // neither onFound nor the asker.
        val peer = MeshCard.check(f.optJSONObject("card"), f.optString("sig"), now) ?: return
        if (mine) {
            onFound(a, f, peer)
            return
        }
        // The answer's short form is marked seen here before it is sent on.
        shortOf(f)?.let { MeshStore.get(a).markSeen("r:$it") }
        val ep = connected(askerId)
        // If the asker has no open link, or the link refuses the answer, it is sprayed to the mesh
        // instead.
        if (ep == null || !transmit(ep, f)) {
            spray(f, null, null)
        }
        ml("find: answered from far away for ${askerId.take(6)}")
    }

    // Opens the media note sealed in a message body; only a note with a size
    // and a sha256 counts.
    private fun noteOf(a: Context, g: JSONObject): JSONObject? {
        val mid = g.optString("id")
        // A cached note is returned as is for that message id. There is no expiry, only the size
        // cap below.
        notes[mid]?.let {
            return it
        }
        val body = g.optJSONObject("body") ?: return null
        val my = myWrapped(a, body)
        val text = PageSeal.openJson(PageKey.load(a), mid, body.optString("sealed_meta", ""), my) ?: return null

        val note = text.optJSONObject("media") ?: return null
        // A note without a positive byte count or a sha256 is refused, because parts cannot be
        // counted or the joined file checked without them.
        if (note.optInt("bytes", 0) <= 0 || note.optString("sha256").isEmpty()) return null

        // The cache is capped at about 200 notes by clearing it all at once. Cleared notes are
        // opened again on demand.
        if (notes.size > 200) notes.clear()

        notes[mid] = note

        return note
    }

    // Say WHY a message could not be opened, not just "not on this device":
    // which key it was wrapped for, which this phone holds, whether the wrap
    // opens at all — so a phone that never got the key, or holds a different
    // one than the queue used, is told apart from one that has the key but
    // could not open the words.
    private fun noteWhy(a: Context, mid: String, body: JSONObject, my: WrappedKey?, text: JSONObject?): String {
        val pk = PageKey.load(a)
        val keysArr = body.optJSONArray("keys")
        val their =
            if (keysArr == null) {
                "none"

        } else {
            (0 until keysArr.length()).joinToString(",") { x -> keysArr.optJSONObject(x)?.optString("key_id")?.take(6) ?: "?" }
        }
        // The checks run in order, each one narrowing the cause: no key at all, then not wrapped
        // for us, then opened but empty, then unwrap versus open.
        if (pk == null) {
            val card = card(a)?.optJSONObject("card")?.optString("key_id")?.take(6) ?: "?"

            return "no page key on this phone (the app never got it), card key $card, page keys $their"
        }
        if (my == null) {
            return "page not wrapped for my key ${pk.kid.take(6)}, page keys $their"
        }
        if (text != null) {
            return "opened, but no media note in it (sent by an older app)"
        }
        return try {
            // The unwrapped value is not used. Only whether this throws decides the message.
            PageSeal.unwrap(pk, mid, my)
            "key unwrapped, the words did not open"
        } catch (e: Exception) {
            "unwrap failed for key ${pk.kid.take(6)} account ${pk.account.take(6)}: ${(e.message ?: e.javaClass.simpleName).take(80)}"
        }
    }

    // Ask the peer for the media of messages it sent us that we do not yet hold.
    private fun askMedia(ep: Ep) {
        val a = app ?: return

        // A station never asks for media.
        if (station) return
        val peer = ep.peer ?: return
        val s = MeshStore.get(a)
        val now = System.currentTimeMillis()
        val got = s.read { o ->
            o.optJSONArray("got")?.let { arr -> (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i) } } ?: emptyList()
        }
        for (g in got) {
            if (g.optJSONObject("from")?.optString("id") != peer.id) continue
            val gb = g.optJSONObject("body")
            if (!MeshMedia.has(gb)) continue
            // Only messages up to a week old.
            if (now - g.optLong("at", 0L) > KEEP) continue

            val mid = g.optString("id")
            if (s.hasMedia(mid)) continue
            // The same message is asked for at most once every 20 s.
            if ((askedAt[mid] ?: 0L).let { now - it < 20_000L }) continue

            // When media goes through a gateway, ask the carriers instead.
            if (MeshMedia.viaGateway(false, station)) {
                carryAsk(ep, mid)
                continue
            }
            val n = noteOf(a, g) ?: continue
            val of = MeshMedia.partsOf(n.optInt("bytes", 0))
            if (of == 0) continue
            // The stamp is set only once a note and a part count exist. A message whose note will
            // not open is tried again on every pass.
            askedAt[mid] = now
            // The parts already held are sent along, so the peer streams only the missing ones.
            transmit(device(ep), MeshMedia.want(mid, s.partsHave(mid)))
        }
    }

    // A recipient asks for the media of a message we sent: stream the parts it
    // is missing, or, once it says it has all of them, mark the hand-over.
    // Only a listed recipient of that message is served.
    private fun onWant(a: Context, ep: Ep, o: JSONObject) {
        val peer = ep.peer ?: return
        val mid = o.optString("id")

        // A station never serves media.
        if (station || !ID.matches(mid)) return
        val s = MeshStore.get(a)
        val i = mineItem(s, mid) ?: return

        // The asking peer must be a recipient of this message.
        val recips = i.optJSONObject("recips") ?: return
        if (recips.optJSONObject(peer.id) == null) return
        if (o.optBoolean("done", false)) {
            // Stamp the hand-over once for this recipient only.
            val applied =
                s.edit { j ->
                    val arr = j.optJSONArray("mine") ?: return@edit false
                    val item = (0 until arr.length()).mapNotNull { k -> arr.optJSONObject(k) }.find { it.optString("id") == mid }
                    val r = item?.optJSONObject("recips")?.optJSONObject(peer.id) ?: return@edit false

                    // Already handed over: nothing to do.
                    if (r.has("media_at")) return@edit false

                    r.put("media_at", System.currentTimeMillis())
                    true
                }
            if (applied) {
                s.log("mesh: media handed over ${mid.take(6)}")
                settleMedia(s, mid)

                emit("meshMedia", JSONObject().put("id", mid))
            }
        } else {
            val clip = s.media(mid) ?: return

            val of = MeshMedia.partsOf(clip.size)
            if (of == 0) return
            // Entries in "have" that are not numbers become -1.
            val have = o.optJSONArray("have")?.let { arr -> (0 until arr.length()).map { arr.optInt(it, -1) } } ?: emptyList()
            val dev = device(ep)
            val miss = MeshMedia.missing(of, have)

            // Stop at the first part the link will not take.
            for (n in miss) {
                // The parts after a refused one are left for the next want, which lists what
                // arrived.
                if (!transmit(dev, MeshMedia.part(mid, n, of, MeshMedia.slice(clip, n)))) break
            }
        }
    }

    // A part back: file it, and when the file is whole and checks out, keep it
    // and tell the sender we have every part.
    private fun onPart(a: Context, ep: Ep, o: JSONObject) {
        val peer = ep.peer ?: return
        val mid = o.optString("id")

        if (station || !ID.matches(mid)) return
        val s = MeshStore.get(a)
        if (s.hasMedia(mid)) return
        val from = gotItem(s, mid) ?: return

        // Parts are only taken from the peer that sent us the message.
        if (from.optJSONObject("from")?.optString("id") != peer.id) return
        val n = noteOf(a, from) ?: return
        val of = MeshMedia.partsOf(n.optInt("bytes", 0))

        // A part count that does not match the note belongs to another file.
        if (o.optInt("of", 0) != of) return
        val bytes = MeshMedia.partOk(o.optInt("n", -1), of, o.optString("b")) ?: return
        s.putPart(mid, o.optInt("n"), bytes)
        // The file is not joined until every part is held.
        if (s.partsHave(mid).size < of) return
        // join checks the joined file against the note's byte count and sha256.
        val clip = s.parts(mid, of)?.let { MeshMedia.join(it, n.optInt("bytes"), n.optString("sha256")) }
        if (clip != null && s.putMedia(mid, clip)) {
            s.log("mesh: media in ${mid.take(6)}")

            // Tell the sender we hold every part.
            transmit(device(ep), MeshMedia.want(mid, (0 until of).toList(), true))

            emit("meshMedia", JSONObject().put("id", mid))
        } else {
            // The assembled file did not match its note: drop what we have.
            s.dropMedia(mid)
            s.log("mesh: media ${mid.take(6)} did not check out")
        }
    }

    // Over a gateway link: send the media of our own messages that should go
    // through the gateway, and ask it for the media of messages we got but do
    // not yet hold.
    private fun gwMedia(ep: Ep) {
        val a = app ?: return

        if (!MeshMedia.viaGateway(false, station) || !ep.gw) return
        val s = MeshStore.get(a)
        val now = System.currentTimeMillis()
        val dev = device(ep)

        // Peers reachable over direct, non-gateway links.
        val linked = eps.values
            .filter { it.connected && !it.gw }
            .mapNotNull { it.peer?.id }
            .toSet()

        val mine = s.read { o -> o.optJSONArray("mine")?.let { arr -> (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i) } } ?: emptyList() }
        for (i in mine) {
            // A message already sent to a gateway, or marked local or boost, is never sent through
            // one.
            if (i.has("gw_at") || i.optBoolean("local", false) || i.optBoolean("boost", false)) continue

            val mid = i.optString("id")
            if (MeshMedia.has(i.optJSONObject("body")) && now - i.optLong("at", 0L) <= KEEP) {
                if (!MeshMedia.toGateway(i.optJSONObject("recips"), linked, ep.peer?.id)) continue
                if ((gwSentAt[mid] ?: 0L).let { now - it < 20_000L }) continue
                val clip = s.media(mid) ?: continue
                val of = MeshMedia.partsOf(clip.size)
                if (of == 0) continue
                // The stamp is set before sending, so a slow or failed send is not repeated within
                // 20 s.
                gwSentAt[mid] = now
                sendParts(ep, mid, clip, MeshMedia.sha(clip), emptyList())
            }
        }
        val got = s.read { o -> o.optJSONArray("got")?.let { arr -> (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i) } } ?: emptyList() }
        for (i in got) {
            val mid = i.optString("id")
            if (!MeshMedia.has(i.optJSONObject("body")) || now - i.optLong("at", 0L) > KEEP) continue

            if (s.hasMedia(mid) || (askedAt[mid] ?: 0L).let { now - it < 20_000L }) continue
            // No usable note although the envelope names media: skip it.
            if (MeshMedia.noteFor(noteOf(a, i), i.optJSONObject("env"), null) == null) {
                val env = i.optJSONObject("env")
                if (env != null && env.has("media")) continue
            }
            askedAt[mid] = now
            ml("media want ${mid.take(6)} to ${epName(ep)}")
            transmit(dev, MeshMedia.gwWant(mid, s.partsHave(mid)))
        }
    }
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
                    val peer = ep.peer
                    // Without a known peer and peer id, no recipient can be marked, so nothing is
                    // recorded.
                    if (peer != null) { val peerId = peer.id
                    if (peerId != null && store.edit { j ->
                        j.optJSONArray("mine")?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } }
                            ?.firstOrNull { it.optString("id") == id }?.let { item ->
                            val recip = item.optJSONObject("recips")?.optJSONObject(peerId) ?: return@edit false
                            // media_at is stamped only once, so the log, settleMedia and meshMedia
                            // event run on the first "done" from that recipient and not on
                            // repeats.
                            if (recip.has("media_at")) return@edit false
                            recip.put("media_at", System.currentTimeMillis()); true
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
            carrying.entries.removeAll { System.currentTimeMillis() - it.value > DAY }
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
                now - e.optLong("at", 0) <= KEEP) {
                val id = e.optString("id")
                if (!store.hasMedia(id)) perm.add(e)
            }
        for (id in MeshMedia.askFrom(has, perm.map { it.optString("id") })) {
            // at most one ask per id every 20 s
            if (now - (askedAt[id] ?: 0L) < 20_000L) continue
            carryAsk(ep, id)
        }
    }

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

    // Wi-Fi Aware neighbours that pages are owed to get a reason for a link.
    private fun pageWants() {
        val a = app ?: return
        val s = MeshStore.get(a)
        val owed = s.read { o ->
            val out = HashSet<String>()
            o.optJSONArray("mine")?.let { arr -> for (i in 0 until arr.length()) arr.optJSONObject(i)?.optJSONObject("recips")?.let { r ->
                for (k in r.keys()) if (r.optJSONObject(k)?.has("delivered_at") != true) out += MeshCard.endpointName(k) } }
            o.optJSONArray("stout")?.let { arr -> for (i in 0 until arr.length()) arr.optJSONObject(i)?.optString("to")?.takeIf { it.isNotEmpty() }
                ?.let { out += MeshCard.endpointName(it) } }
            out
        }
        if (owed.isEmpty()) return
        val now = System.currentTimeMillis()
        for (n in MeshAware.discoveredNames()) if (MeshAsk.person(n) in owed) pageWantAt[n] = now
        MeshAware.handler?.post { MeshAware.check() }
    }

    // A claim that an old id is now another: checked against the old id's sign key, then learnt.
    fun altIn(context: Context, claim: MeshAlt.Claim, speaks: (String) -> Boolean, via: String) {
        val key = claim.old + "|" + claim.now
        if (claimCache[key]?.at == claim.at) return
        val s = MeshStore.get(context)
        if (!MeshAlt.ok(claim, s.signKeyOf(claim.old), speaks, System.currentTimeMillis())) {
            ml("alias claim ${claim.old.take(6)} refused ($via)"); return
        }
        claimCache[key] = claim
        if (s.learnAlias(claim.old, claim.now)) {
            s.log("mesh: ${claim.old.take(6)} is now ${claim.now.take(6)} ($via)")
            tellPeers(context)
        }
    }

    // Chirp wants links to these accounts' phones over Wi-Fi Aware.
    fun chirpWant(ids: List<String>, why: String, fresh: Boolean) {
        val now = System.currentTimeMillis()
        val people = ids.map { MeshCard.endpointName(it) }.toSet()
        for (n in MeshAware.discoveredNames()) if (MeshAsk.person(n) in people && (fresh || chirpTo[n] == null)) chirpTo[n] = now
        chirpLog("chirp wants a link ($why) to ${people.size}")
        MeshAware.handler?.post { MeshAware.check() }
    }

    // Chirp wants a link to this Wi-Fi Aware endpoint.
    fun chirpWantEp(epId: String, why: String) {
        if (!epId.startsWith("aw:")) return
        chirpTo[epId.removePrefix("aw:")] = System.currentTimeMillis()
        chirpLog("chirp wants a link to ${epId.removePrefix("aw:").take(8)} ($why)")
        MeshAware.handler?.post { MeshAware.check() }
    }

    // The endpoint's direct leg is Wi-Fi.
    fun chirpWifi(epId: String): Boolean = chirpReach(epId) == "wifi"

    // Why Wi-Fi Aware should keep or make a link to [name]: a chirp ask or owed pages.
    fun wantsFor(name: String): Boolean {
        val now = System.currentTimeMillis()
        val chirpAt = chirpTo[name] ?: 0L
        return MeshAwareLink.wantWhy(ChirpCore.screenOpen(), if (chirpAt > 0) "chirp" else "", now - chirpAt,
            now - (pageWantAt[name] ?: 0L) < MeshAwareLink.WANT_MS).isNotEmpty()
    }

    // "wifi" when the endpoint is reached over Wi-Fi (an aware link, or an aware neighbour), "bt" over a bt link, else "".
    fun chirpReach(epId: String): String {
        val ep = eps[epId]?.takeIf { it.connected }
        if (ep != null && ep.link == "bt") return if (ep.medium == "wifi") "wifi" else "bt"
        return MeshChirp.awareReach(epId, ep != null, MeshAware.discovered(epId.removePrefix("aw:")))
    }

    // How a chirp to this endpoint went, in chirpBoth's words; "" when it is not linked.
    fun chirpSendHow(epId: String, o: JSONObject): String {
        val ep = eps[epId]?.takeIf { it.connected } ?: return ""
        return chirpBoth(ep, o)
    }

    // Wi-Fi is switched on.
    private fun wifiOn(a: Context): Boolean = try {
        a.getSystemService(android.net.wifi.WifiManager::class.java)?.isWifiEnabled == true
    } catch (_: Exception) { false }

    // Traffic other than keep-alives makes the aware link busy; a chirp also marks it.
    private fun used(l: MeshAware.Link?, t: String) {
        val link = l ?: return
        if (t == "ping" || t == "pong") return
        val now = System.currentTimeMillis()
        link.usedAt = now
        if (MeshChirp.isChirp(t)) link.chirpAt = now
    }

    // Closes a link: an aware link is closed, a bt one disconnected.
    private fun cut(ep: Ep, why: String = "card") {
        ml("cut ${ep.id} ($why)")
        if (ep.link == "aware") ep.aw?.close(why)
        else { try { client?.disconnectFromEndpoint(ep.id) } catch (_: Exception) {}; undoOuts(ep.id) }
        if (eps.remove(ep.id, ep) && (ep.peer != null || ep.station)) app?.let { a -> work.execute { tellPeers(a) } }
    }

    // The link to send on for ep's device: its aware link when it has one.
    private fun device(ep: Ep): Ep = sameDevice(ep).firstOrNull { it.link == "aware" } ?: ep

    // Sends env once to each device of the peer that is linked, noting each; true when any got it.
    private fun toDevices(s: MeshStore, id: String, peerId: String, env: JSONObject): Boolean {
        var any = false
        for ((_, links) in eps.values.filter { it.connected && it.peer?.id == peerId }.groupBy { MeshAsk.base(it.name) }) {
            val ep = links.firstOrNull { it.link == "aware" } ?: links.first()
            if (transmit(ep, env)) { devSent(s, id, ep.name); any = true }
        }
        return any
    }

    // Notes that my page [id] reached the device behind [name].
    private fun devSent(s: MeshStore, id: String, name: String) {
        val dev = MeshAsk.base(name).substringAfter(MeshAsk.DEV, "").ifEmpty { return }
        s.edit { o -> o.optJSONArray("mine")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .filter { it.optString("id") == id || it.optJSONObject("body")?.optString("id") == id }
            .forEach { w -> val d = s.arr(w, "devs"); if ((0 until d.length()).none { d.optString(it) == dev }) d.put(dev) } } }
    }

    // The peer is linked right now.
    fun inRange(peerId: String): Boolean = connected(peerId) != null

    // The link kind the peer is reached by now, "" when none.
    private fun linkOf(peerId: String): String = connected(peerId)?.link ?: ""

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

    private class Rs(val key: String, val link: String) {
        @Volatile var rx = 0L
        val sent = ArrayDeque<Pair<Int, Long>>()
        val rtt = ConcurrentHashMap<Int, Long>()
        @Volatile var name = ""
        @Volatile var model = ""
    }
}
