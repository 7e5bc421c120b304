package com.talnezo.app.mesh

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.talnezo.app.Brand
import com.talnezo.app.MainActivity
import com.talnezo.app.R
import com.talnezo.app.chirp.ChirpCore
import com.talnezo.app.pages.PageCore
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Foreground service that keeps the nearby mesh running on a phone. */
class MeshService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    private val work = Executors.newSingleThreadScheduledExecutor()
    private var loop: ScheduledFuture<*>? = null
    /** Gateway work of this phone, created on first use. */
    private val gw by lazy { MeshGateway.phone(this) }

    override fun onCreate() {
        super.onCreate()
        channel(this)
        // Shows "offline" when nothing wants the service. onStartCommand then stops it.
        val why = why(this).ifEmpty { "offline" }
        val note = notification(this, why)
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                val type = MeshAwareLink.serviceType(Build.VERSION.SDK_INT, locationOk(this))
                try {
                    startForeground(NOTE_ID, note, type)
                } catch (e: SecurityException) {
                    // A refused wider type falls back to connected device only;
                    // if that was already the type, there is nothing to fall back to.
                    if (type == ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE) throw e
                    Log.i("PaddAware", "service without location for now (in the background)")
                    startForeground(NOTE_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
                }
            } else startForeground(NOTE_ID, note)
        } catch (e: Exception) {
            // The most typical case: Android 12+ refuses to start the
            // foreground service from the background.
            Log.w("PaddMesh", "foreground: ${e.javaClass.simpleName}")
            // Returns before running, current and the gateway loop are set. onDestroy then finds
            // loop null and running false.
            stopSelf(); return
        }
        shownWhy = why
        running = true
        current = this
        MeshCore.start(this)
        // Every minute, runs the gateway when the plan asks for it.
        loop = work.scheduleWithFixedDelay({
            try {
                val s = MeshStore.get(this)
                if (NearbyPlan.gateway(s.disaster, online(this), s.relay, false)) {
                    // Keeps going while disaster mode or relay is on and the service runs.
                    gw.run { MeshStore.get(this).let { it.disaster || it.relay } && running }
                }
            } catch (e: Exception) {
                Log.w("PaddMesh", "gateway: ${e.message}")
            }
        }, 5, 60, TimeUnit.SECONDS)
    }

    /** Re-declares the foreground service with the location type once location
     *  permission allows it. */
    private fun located() {
        // Below API 29, startForeground takes no type.
        if (!running || Build.VERSION.SDK_INT < 29) return
        val type = MeshAwareLink.serviceType(Build.VERSION.SDK_INT, locationOk(this))
        // Connected device is already the declared type, so there is nothing wider to re-declare.
        if (type == ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE) return
        try {
            startForeground(NOTE_ID, notification(this, shownWhy.ifEmpty { "offline" }), type)
        } catch (e: Exception) {
            Log.i("PaddAware", "service location: ${e.javaClass.simpleName}")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // Stop from the notification also ends disaster mode.
            val s = MeshStore.get(this)
            if (s.disaster) { s.setDisaster(false); s.log("mesh: disaster mode off") }
            // With on cleared and no station mode, alarm() cancels the periodic check.
            s.setOn(false); stopSelf(); return START_NOT_STICKY
        }
        // A sticky restart, which has a null intent, stops at once when nothing wants the service.
        if (!wanted(this)) { stopSelf(); return START_NOT_STICKY }
        return START_STICKY
    }

    override fun onDestroy() {
        // Clears the reference only if no newer instance has replaced it.
        if (current === this) current = null
        running = false
        loop?.cancel(false)
        work.shutdown()
        // MeshCore keeps running while it serves as the relayer.
        if (!MeshCore.relayer) MeshCore.stop(this)
        super.onDestroy()
        if (online(this)) { MeshCore.upload(this) }
        MeshCore.tellState(this)
    }

    companion object {
        private const val NOTE_ID = 7450
        private const val ACTION_STOP = "com.talnezo.app.MESH_STOP"
        const val CH = "padd_mesh"

        @Volatile var running = false
        private val main = Handler(Looper.getMainLooper())
        @Volatile private var current: MeshService? = null

        // Whether the server really answers, not just whether a network is connected.
        private val health = MeshHeal.Health().also { it.newNetwork(System.currentTimeMillis()) }
        /** Set while a health check is in flight. */
        @Volatile private var healthBusy = false
        private val healthEx = Executors.newSingleThreadExecutor()

        private fun healthCheck(a: Context) {
            // A call made while a check is in flight returns at once. It is not queued.
            if (healthBusy) return
            healthBusy = true
            healthEx.execute {
                val before = health.online(validated(a), System.currentTimeMillis())
                // Only an answer from the page server that carries the version marker counts.
                val answered = try {
                    val conn = (URL("${PageCore.view(a)}/version.json")
                        .openConnection() as HttpURLConnection).apply {
                        connectTimeout = 5000
                        readTimeout = 5000
                        // With redirects off, a 3xx from a captive portal has a code other than
                        // 200, so it counts as not answered.
                        useCaches = false; instanceFollowRedirects = false
                        setRequestProperty("Cache-Control", "no-store")
                    }
                    try {
                        conn.responseCode == 200 &&
                            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                                .take(4096).contains("\"version\"")
                    } finally { conn.disconnect() }
                } catch (e: Exception) { false } finally { healthBusy = false }
                health.answered(answered, System.currentTimeMillis())
                val after = health.online(validated(a), System.currentTimeMillis())
                // Only a change in the online verdict triggers a check, 200 ms later.
                if (after != before) {
                    Log.i("PaddMesh", "heal net ${if (after) "online: the server answered"
                        else "offline: the server did not answer (captive portal or dead network)"}")
                    later(a, 200)
                }
            }
        }
        /** Whether the active network reports internet and is validated by the system.
         *  An error counts as online. */
        private fun validated(c: Context): Boolean = try {
            val cm = c.getSystemService(ConnectivityManager::class.java)
            val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
            caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (e: Exception) { true }
        /** Whether the phone has a validated internet connection whose server answers. */
        fun online(c: Context): Boolean {
            val v = validated(c)
            val now = System.currentTimeMillis()
            if (health.due(v, now)) healthCheck(c.applicationContext)
            return health.online(v, now)
        }

        /** Milliseconds until the next alarm check. */
        private const val CHECK_MS = 15 * 60 * 1000L
        /** Permissions to ask for: the needed ones, plus location on Android 13+
         *  where Wi-Fi Aware is supported. */
        fun asked(c: Context): List<String> = needed() +
            if (Build.VERSION.SDK_INT >= 33 && MeshAware.supported(c))
                listOf(Manifest.permission.ACCESS_FINE_LOCATION,
                       Manifest.permission.ACCESS_COARSE_LOCATION) else emptyList()

        fun askedOk(c: Context) = asked(c).all {
            ContextCompat.checkSelfPermission(c, it) == PackageManager.PERMISSION_GRANTED }

        @Volatile private var wasOnline = false

        fun needed(): List<String> = buildList {
            if (Build.VERSION.SDK_INT >= 31) {
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_ADVERTISE)
                add(Manifest.permission.BLUETOOTH_CONNECT)
            }
            if (Build.VERSION.SDK_INT >= 33) {
                add(Manifest.permission.NEARBY_WIFI_DEVICES)
            }
            if (Build.VERSION.SDK_INT <= 32) {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }

        /** Whether all permissions needed for nearby discovery are granted. */
        fun permsOk(c: Context): Boolean = needed().all {
            ContextCompat.checkSelfPermission(c, it) == PackageManager.PERMISSION_GRANTED
        }

        fun wanted(c: Context): Boolean = why(c).isNotEmpty()

        /** Why the service is needed right now, empty when it is not. Also the reason
         *  shown in the notification. */
        fun why(c: Context): String {
            val s = MeshStore.get(c)
            // Station mode runs RelayService instead, so this service is never wanted then.
            if (s.stationOn) return ""
            return NearbyPlan.why(s.on, s.card() != null, permsOk(c),
                online(c), s.always, s.disaster, boostOn(c), bgNoPeerMs(),
                ChirpCore.on())
        }

        /** Whether fine location is granted. */
        private fun locationOk(c: Context) = ContextCompat.checkSelfPermission(
            c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

        /** When the app last went to the background. */
        @Volatile private var bgSince = System.currentTimeMillis()
        fun bgNoPeerMs(): Long {
            val now = System.currentTimeMillis()
            if (inForeground) return 0L
            // A peer in range right now resets the no-peer clock.
            if (MeshCore.peerNow()) { MeshCore.lastPeerAt = now; return 0L }
            // The later of "went to background" and "last peer seen" starts the clock. For
            // example, background since 20 minutes ago with the last peer 5 minutes ago gives
            // 300000.
            return now - maxOf(bgSince, MeshCore.lastPeerAt)
        }
        /** Whether boost mode is still on, as NearbyPlan.boostUntil decides. */
        fun boostOn(c: Context): Boolean =
            NearbyPlan.boostUntil(MeshStore.get(c).boostAt, MeshCore.boostWaiting(c)) > System.currentTimeMillis()
        /** Whether the app is in the foreground; set through foreground(). */
        @Volatile var inForeground = false; private set

        /** Runs a check shortly. */
        fun soon(c: Context) { later(c.applicationContext, 500) }

        /** Schedules a single check after ms; a newer call replaces a pending one. */
        private val again = Runnable {}
        private fun later(a: Context, ms: Long = 3000L) {
            main.removeCallbacksAndMessages(again)
            // The Runnable is only a token and never runs. Removing its messages first means a
            // burst of calls leaves one pending check. For example, three network callbacks within
            // three seconds produce a single check, three seconds after the last one.
            main.postAtTime({ check(a) }, again, SystemClock.uptimeMillis() + ms)
        }

        /** Whether boost mode is on, as last logged. */
        @Volatile var boosting = false; private set
        /** Starts or stops the mesh or relay service to match what is wanted now. */
        fun check(c: Context) {
            val a = c.applicationContext
            // In station mode, MeshService is stopped, RelayService is ensured, and the station
            // hold's duties are carried out.
            if (MeshStore.get(a).stationOn) {
                if (running) a.stopService(Intent(a, MeshService::class.java))
                RelayService.ensure(a)
                if (RelayService.running) MeshCore.refit(a)
                duties(a, MeshHold.of(MeshStore.get(a).plan(online(a))))
                alarm(a); return
            }
            // Not a station: the relay service is not needed.
            if (RelayService.running) a.stopService(Intent(a, RelayService::class.java))
            val why = why(a)
            if (why.isNotEmpty()) {
                if (!running) start(a)
                else if (why != shownWhy) note(a, why)   // update the reason in the notification
            } else if (running) a.stopService(Intent(a, MeshService::class.java))
            // Drops any earlier idle-end check before deciding whether to post a new one.
            main.removeCallbacksAndMessages(idleEnd)
            // Fires once ten minutes without peers have passed, plus one second. For example, with
            // bgNoPeerMs at 240000 the recheck comes 361000 ms from now. Any earlier check cancels
            // and re-posts it.
            if (why == "nearby" && !inForeground) main.postAtTime({ check(a) }, idleEnd,
                // Check again once ten minutes in the background without peers have passed.
                SystemClock.uptimeMillis() + ((NearbyPlan.IDLE_MS - bgNoPeerMs()).coerceAtLeast(0)) + 1000L)
            duties(a, MeshHold.phone())
            alarm(a)
        }
        private val idleEnd = Runnable {}

        /** Carries out the duties the hold asks for at the current connectivity. */
        fun duties(a: Context, h: MeshHold) {
            val on = online(a)
            // Acts only on an offline-to-online edge. wasOnline starts false, so the first call
            // made while online also counts as coming back.
            if (on && !wasOnline) MeshGateway.active(a)?.let {
                Log.i("PaddMesh", "gateway: internet back, up and down at once"); it.internetBack() }
            wasOnline = on
            val d = h.duties(on)
            if (d.boost) boostCheck(a)
            // Called only for its side effect: with a peer in range, it stamps
            // MeshCore.lastPeerAt.
            if (d.peerTime) bgNoPeerMs()
            if (d.discovery && MeshCore.active) MeshCore.discoverAs(a, h.lowPower(on,
                MeshStore.get(a).disaster))
            if (d.upload) MeshCore.upload(a)
            if (d.tellState) MeshCore.tellState(a)
        }
        /** Token for the check when boost ends. */
        private val boostEnd = Runnable {}
        private fun boostCheck(a: Context) {
            val now = boostOn(a)
            // Logs only when the boost state flips, not on every check.
            if (now != boosting) {
                boosting = now
                val pages = MeshCore.boostWaiting(a)
                MeshStore.get(a).log(if (now) "mesh: boost on ($pages ${if (pages == 1) "page" else "pages"} waiting)"
                    else "mesh: boost off")
            }
            // Check again once the ten-minute boost window has run out.
            main.removeCallbacksAndMessages(boostEnd)
            // The recheck lands one second after the ten-minute window from boostAt closes. For
            // example, a boost started three minutes ago is rechecked in 421000 ms. If the clock
            // is already past the window, the delay floors at one second.
            if (now) main.postAtTime({ check(a) }, boostEnd,
                SystemClock.uptimeMillis() +
                    (MeshStore.get(a).boostAt + NearbyPlan.BOOST_MS - System.currentTimeMillis()).coerceAtLeast(0) + 1000L)
        }

        private fun notification(c: Context, why: String): Notification {
            // Tap opens the app; the only button is an off switch.
            val open = PendingIntent.getActivity(c, 7452,
                Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val stop = PendingIntent.getService(c, 7453,
                Intent(c, MeshService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            return NotificationCompat.Builder(c, CH)
                .setSmallIcon(R.drawable.ic_stat_padd)
                // The title tells which mode is working.
                .setContentTitle(NearbyPlan.title(why))
                .setOngoing(true).setSilent(true).setPriority(Notification.PRIORITY_LOW)
                .setContentIntent(open)
                .addAction(0, "Stop", stop).build()
        }

        /** Reason currently shown in the notification. */
        @Volatile private var shownWhy = ""

        @Volatile private var offShown = "-"

        private fun note(c: Context, why: String) {
            shownWhy = why
            try {
                // Uses the same id as startForeground, so this replaces the foreground
                // notification in place.
                c.getSystemService(NotificationManager::class.java)
                    ?.notify(NOTE_ID, notification(c, why))
            } catch (e: Exception) {
                // Ignored: the notification stays as it was.
            }
        }

        private fun start(c: Context) {
            try {
                ContextCompat.startForegroundService(c, Intent(c, MeshService::class.java))
            } catch (e: Exception) {
                // Android 12+ may refuse to start a foreground service from the background.
                Log.w("PaddMesh", "can't start now: ${e.javaClass.simpleName}")
            }
        }

        @Volatile private var watching = false

        /** Registers a default network callback once, then runs a check. */
        fun watch(c: Context) {
            val a = c.applicationContext
            if (!watching) {
                // Set before registering so repeated calls do not register twice. It is reset on
                // failure so a later watch() tries again.
                watching = true
                try {
                    a.getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(
                        object : ConnectivityManager.NetworkCallback() {
                            override fun onCapabilitiesChanged(n: Network, nc: NetworkCapabilities) = later(a)
                            override fun onLost(n: Network) {
                                // A new or lost network restarts the health tracking.
                                health.newNetwork(System.currentTimeMillis())
                                later(a)
                            }
                            override fun onAvailable(n: Network) {
                                health.newNetwork(System.currentTimeMillis())
                                later(a)
                            }
                        })
                } catch (e: Exception) { watching = false }
            }
            // Runs on every call, even when the callback is already registered.
            check(a)
        }

        /** Sets an alarm for the next check, or cancels it when the mesh is off. */
        fun alarm(c: Context) {
            val am = c.getSystemService(AlarmManager::class.java) ?: return
            val pi = PendingIntent.getBroadcast(c, 7451,
                Intent(c, MeshCheckReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val s = MeshStore.get(c)
            // The periodic alarm is kept only in station mode or when the mesh is on with a card.
            if (!s.stationOn && !(s.on && s.card() != null)) { am.cancel(pi); return }
            val at = System.currentTimeMillis() + CHECK_MS
            try {
                // Without the exact-alarm permission on API 31+, an inexact alarm is used. The
                // system may deliver it later than 15 minutes.
                if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } catch (e: Exception) { /* ignored if the system refuses the alarm */ }
        }

        fun channel(c: Context) {
            c.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CH, "Nearby phones",
                    NotificationManager.IMPORTANCE_LOW)
                    .apply { description = Brand.t("Shown while Padd looks for people nearby") })
        }

        /** Called when the app comes to the front or goes to the background. */
        @JvmStatic
        fun foreground(c: Context, front: Boolean) {
            inForeground = front
            // The no-peer clock restarts only on going to the background.
            if (!front) bgSince = System.currentTimeMillis()
            val a = c.applicationContext
            later(a, 500)
            // After a second, re-declares the location type if permission now allows it. Does
            // nothing when no service instance exists.
            if (front) main.postDelayed({ current?.located(); MeshAware.front() }, 1000L)
        }
    }
}
