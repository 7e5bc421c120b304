package com.talnezo.app.mesh

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionOptions
import com.google.android.gms.nearby.connection.ConnectionType
import com.google.android.gms.nearby.connection.ConnectionsClient
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Shared state for one running mesh session; stop() clears it, and a null client means the mesh is
 * off.
 */
object MeshCore {

    @Volatile private var client: ConnectionsClient? = null

    @Volatile private var myName = ""

    @Volatile private var relayer = false
    @Volatile private var station = false
    @Volatile private var quiet = false
    @Volatile private var app: Context? = null
    @Volatile private var warmTask: ScheduledFuture<*>? = null
    @Volatile private var pageTask: ScheduledFuture<*>? = null
    @Volatile private var gwTask: ScheduledFuture<*>? = null
    @Volatile private var healTask: ScheduledFuture<*>? = null
    @Volatile private var advRetry: ScheduledFuture<*>? = null
    @Volatile private var advTries = 0

    @Volatile private var discLow = false

    @Volatile private var problemCode = 0

    @Volatile private var tick: ScheduledFuture<*>? = null
    @Volatile private var beatTask: ScheduledFuture<*>? = null

    @Volatile private var startedAt = 0L

    @Volatile private var problem = ""

    @Volatile var lastPeerAt = 0L

    private val outs = ConcurrentHashMap<Long, Out>()
    private val deadAt = ConcurrentHashMap<String, Long>()
    private val eps = ConcurrentHashMap<String, Ep>()

    @Volatile private var hold: MeshHold = MeshHold.phone()

    private val found = ConcurrentHashMap<String, String>()
    private val cool = ConcurrentHashMap<String, Long>()
    private val fails = ConcurrentHashMap<String, Int>()
    private val cuts = ConcurrentHashMap<String, Int>()
    private val tries = ConcurrentHashMap<String, Int>()
    private val retries = ConcurrentHashMap<String, ScheduledFuture<*>>()
    private val asking = ConcurrentHashMap.newKeySet<String>()
    private val incoming = ConcurrentHashMap.newKeySet<String>()
    private val failLogged = ConcurrentHashMap<String, Long>()

    private val quietEps = ConcurrentHashMap.newKeySet<String>()

    private val NO_UPGRADE = ConnectionOptions.Builder()
        .setConnectionType(ConnectionType.NON_DISRUPTIVE)
        .build()

    private val UPGRADE = ConnectionOptions.Builder()
        .setConnectionType(ConnectionType.BALANCED)
        .build()

    private val UPGRADE_ANY = ConnectionOptions.Builder()
        .setConnectionType(ConnectionType.DISRUPTIVE)
        .build()

    private val awareHeal: MeshHeal.Kind
    private val nearbyHeal: MeshHeal.Kind

    // Endpoint id -> when the pending connection attempt was first seen.
    private val connecting = ConcurrentHashMap<String, Long>()

    @Volatile var healLine: String = ""
        private set

    @Volatile private var loggedWhy: String = ""

    private val life: ConnectionLifecycleCallback

    private val later: ScheduledExecutorService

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
                pm.checkPermission(p, "com.google.android.gms") == PackageManager.PERMISSION_GRANTED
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
}
