package com.talnezo.app.mesh

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Strategy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** The mesh over Google Nearby Connections (P2P_CLUSTER). */
object MeshCore {

    private val eps = ConcurrentHashMap<String, Ep>()
    @Volatile var station = false
        private set
    @Volatile var relayer = false
        private set
    @Volatile var hold: MeshHold = MeshHold.phone()
        private set
    @Volatile private var myName = ""
    @Volatile private var client: ConnectionsClient? = null
    @Volatile private var app: Context? = null
    @Volatile private var quiet = false
    @Volatile private var viaName = ""
    @Volatile private var startedAt = 0L
    @Volatile private var advRetry: ScheduledFuture<*>? = null
    @Volatile private var beatTask: ScheduledFuture<*>? = null
    @Volatile private var gwTask: ScheduledFuture<*>? = null
    @Volatile private var tick: ScheduledFuture<*>? = null
    @Volatile var problem = ""
        private set
    @Volatile var problemCode = 0
        private set
    @Volatile private var btRx: BroadcastReceiver? = null
    @Volatile private var btWas: Boolean? = null
    @Volatile private var wifiRx: BroadcastReceiver? = null
    @Volatile private var wifiWas: Boolean? = null
    @Volatile private var wifiLater: ScheduledFuture<*>? = null
    @Volatile private var advTries = 0   // failed advertising starts in a row
    @Volatile private var discLow = false
    @Volatile var listener: ((String, JSONObject) -> Unit)? = null
    private val found = ConcurrentHashMap<String, String>()
    private val peerNet: ConcurrentHashMap<String, Boolean>
    private val disc: EndpointDiscoveryCallback
    private val life: ConnectionLifecycleCallback
    private val aware: MeshAware.Sink
    private val later: ScheduledExecutorService
    private val asking = ConcurrentHashMap.newKeySet<String>()
    private val incoming = ConcurrentHashMap.newKeySet<String>()
    private val upOff: ConcurrentHashMap.KeySetView<String, Boolean>

    private fun emit(ev: String, data: JSONObject) {
        // A throwing listener must not break the mesh thread that emits.
        try { listener?.invoke(ev, data) } catch (_: Exception) {}
    }

    val active: Boolean
        get() = client != null

    private fun adv() = MeshAsk.advName(myName, quiet)

    // is any network on Wi-Fi transport; treated as yes when the check fails
    private fun onWifiNet(a: Context): Boolean = try {
        val cm = a.getSystemService(ConnectivityManager::class.java)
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

    @Volatile private var relayedLogged = 0L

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
        MeshRelay.setStation(relayer)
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
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: android.content.Intent?) {
                wifiChanged(a)
            }
        }
        wifiRx = r
        try { a.registerReceiver(r,
            IntentFilter(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION)) } catch (_: Exception) {}
    }

    /** Wi-Fi toggled: re-advertise and re-discover with the same tariff. */
    private fun wifiChanged(a: Context) {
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
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: android.content.Intent?) {
                btChanged(a)
            }
        }
        btRx = r
        try { a.registerReceiver(r,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)) } catch (_: Exception) {}
    }

    /** Bluetooth toggled: off stops the cluster and drops Bluetooth links;
     *  on re-advertises and re-discovers. */
    private fun btChanged(a: Context) {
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
        try { cl.startAdvertising(adv(), "com.talnezo.mesh", life, AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).setLowPower(!wifiOn(a)).build())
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

    @Volatile private var discEff = false

    private fun discover(a: Context, cl: ConnectionsClient, low: Boolean) {
        // With Bluetooth off, only the requested mode is kept, so the restart in btChanged uses
        // it.
        if (!btOn(a)) { discLow = low; return }
        discLow = low
        // The effective mode is kept so discoverAs can tell whether a restart would change
        // anything.
        discEff = discEffOf(a, low)
        try { cl.startDiscovery("com.talnezo.mesh", disc, DiscoveryOptions.Builder()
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
}
