package com.talnezo.app.mesh

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.talnezo.app.Brand
import com.talnezo.app.R
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * A relay station: the foreground service that keeps the mesh running in its station form
 * (MeshCore reads the station plan), carries what it holds to and from the server through the
 * station's gateway, and says what it is doing.
 */
class RelayService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    private val work = Executors.newSingleThreadScheduledExecutor()
    private var loop: ScheduledFuture<*>? = null

    override fun onCreate() {
        super.onCreate()
        MeshService.channel(this)
        try {
            if (Build.VERSION.SDK_INT >= 29) startForeground(NOTE_ID, note(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            else startForeground(NOTE_ID, note(this))
        } catch (e: Exception) {
            Log.w("PaddMesh", "station foreground: ${e.javaClass.simpleName}")
            stopSelf(); return
        }
        running = true
        MeshRelay.station = true
        // Started afresh in the station form the plan asks for.
        MeshCore.refit(this)
        MeshCore.start(this)
        val gw = MeshGateway.station(this)
        loop = work.scheduleWithFixedDelay({
            try { gw.run { running && MeshStore.get(this).stationOn } } catch (e: Exception) { Log.w("PaddMesh", "station gateway: ${e.message}") }
        }, 5, 60, TimeUnit.SECONDS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!MeshStore.get(this).stationOn) { stopSelf(); return START_NOT_STICKY }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        loop?.cancel(false)
        work.shutdown()
        MeshRelay.station = false
        MeshCore.stop(this)
        super.onDestroy()
        MeshService.check(this)
    }

    companion object {
        private const val NOTE_ID = 7302

        @Volatile var running = false
            private set

        private fun note(c: Context): Notification {
            val open = c.packageManager.getLaunchIntentForPackage(c.packageName)?.let {
                PendingIntent.getActivity(c, NOTE_ID, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
            val name = MeshStore.get(c).stationName()
            return NotificationCompat.Builder(c, MeshService.CH).setSmallIcon(R.drawable.ic_stat_padd)
                .setContentTitle(Brand.t("Relay station") + if (name.isEmpty()) "" else " · $name")
                .setContentText(Brand.t("Passing pages between phones nearby"))
                .setOngoing(true).setContentIntent(open).build()
        }

        /** Started while the station is on. */
        fun ensure(c: Context) {
            if (running || !MeshStore.get(c).stationOn) return
            try { ContextCompat.startForegroundService(c, Intent(c, RelayService::class.java)) }
            catch (e: Exception) { Log.w("PaddMesh", "station start: ${e.javaClass.simpleName}") }
        }

        /** The station goes: its settings are cleared and the phone's mesh takes over again. */
        fun stopStation(c: Context) {
            MeshStore.get(c).clearStation()
            if (running) c.stopService(Intent(c, RelayService::class.java))
            MeshStore.get(c).log("relay: station stopped")
            MeshService.check(c)
        }

        /** What the page shows of the station. */
        fun stateJson(c: Context): JSONObject {
            val s = MeshStore.get(c)
            val now = System.currentTimeMillis()
            return JSONObject().put("on", s.stationOn).put("name", s.stationName()).put("mode", s.stationMode())
                .put("running", running).put("online", MeshService.online(c))
                .put("linked", MeshCore.linked()).put("passedToday", MeshCore.passedToday(c))
                .put("held", MeshRelay.all(c, now).size).put("uploadable", MeshCore.uploadable(c, now).size)
                .put("gateway", MeshGateway.active(c) != null)
        }
    }
}
