/*
 * Runs chirp as a microphone-type foreground service and owns its notifications. sync starts or
 * stops the service to match ChirpCore.on(). onCreate goes foreground first, and only then sets
 * running and starts ChirpCore; onDestroy stops ChirpCore only when that start happened. The
 * companion's running and shown flags are volatile and read from callers on other threads. update
 * repaints the ongoing note only when the talker changes, while asked and incoming post a separate
 * high-importance note that lineOver cancels.
 */
package com.talnezo.app.chirp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.talnezo.app.Brand
import com.talnezo.app.R

/**
 * Keeps chirp reachable while it is on: a foreground service (microphone) whose notification says
 * who is talking, and which runs ChirpCore's beat. Asks and incoming lines get a notification of
 * their own.
 */
class ChirpService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        channels(this)
        try {
            if (Build.VERSION.SDK_INT >= 30)
                // The three-argument form that names the microphone type exists from API 30; older
                // releases use the two-argument form. shown lives in the companion, so a recreated
                // service starts with the last talker still in its title.
                startForeground(NOTE_ID, note(this, shown), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            else startForeground(NOTE_ID, note(this, shown))
        } catch (e: Exception) {
            // Android 12+ refuses a foreground start from the background.
            Log.w("PaddChirp", "foreground: ${e.javaClass.simpleName}")
            // Returning before running is set means onDestroy will not stop a ChirpCore that was
            // never started.
            stopSelf(); return
        }
        running = true
        ChirpCore.start(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart after chirp was turned off stops at once and asks Android not to
        // restart it again.
        if (!ChirpCore.on()) { stopSelf(); return START_NOT_STICKY }
        return START_STICKY
    }

    override fun onDestroy() {
        if (running) ChirpCore.stop()
        running = false
        super.onDestroy()
    }

    companion object {
        private const val CH = "padd_chirp"
        private const val CH_IN = "padd_chirp_in"
        private const val NOTE_ID = 5900
        private const val IN_ID = 5901

        /**
         * Becomes true only after a successful foreground start and false in onDestroy; sync and
         * update use it to tell whether a service exists to act on.
         */
        @Volatile var running = false
            private set
        /** The talker the notification shows; null while nobody talks. */
        @Volatile private var shown: String? = null

        private fun channels(c: Context) {
            val nm = c.getSystemService(NotificationManager::class.java) ?: return
            // Recreating an existing channel is harmless, which is why every post calls channels
            // first instead of relying on onCreate.
            nm.createNotificationChannel(NotificationChannel(CH, "Chirp", NotificationManager.IMPORTANCE_LOW))
            nm.createNotificationChannel(NotificationChannel(CH_IN, "Chirp calls", NotificationManager.IMPORTANCE_HIGH))
        }

        /**
         * Taps open the app's launch activity; with no launch intent this is null and the
         * notification has no tap action.
         */
        private fun open(c: Context): PendingIntent? = c.packageManager.getLaunchIntentForPackage(c.packageName)?.let {
            PendingIntent.getActivity(c, NOTE_ID, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        private fun note(c: Context, talker: String?): Notification =
            NotificationCompat.Builder(c, CH).setSmallIcon(R.drawable.ic_stat_padd)
                .setContentTitle(if (talker == null) Brand.t("Chirp is on") else "$talker is talking")
                .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(open(c)).build()

        private fun post(c: Context, id: Int, n: Notification) {
            // A SecurityException from notify is swallowed, so a denied notification costs only
            // that note.
            try { NotificationManagerCompat.from(c).notify(id, n) } catch (_: SecurityException) {}
        }

        /** Chirp turned on or off: the service follows. */
        fun sync(c: Context) {
            val want = ChirpCore.on()
            // Starting while running, or stopping while stopped, does nothing; a refused
            // foreground start is only logged.
            if (want && !running) try {
                ContextCompat.startForegroundService(c, Intent(c, ChirpService::class.java))
            } catch (e: Exception) { Log.w("PaddChirp", "start: ${e.javaClass.simpleName}") }
            else if (!want && running) c.stopService(Intent(c, ChirpService::class.java))
        }

        /** Who talks now, shown only when it changed. */
        fun update(c: Context, talker: String?) {
            // Example: update(c, "X") twice posts once, and update(c, null) then restores the idle
            // title. While not running nothing is stored, so shown keeps its old value.
            if (!running || talker == shown) return
            shown = talker
            channels(c)
            post(c, NOTE_ID, note(c, talker))
        }

        private fun tell(c: Context, title: String) {
            channels(c)
            post(c, IN_ID, NotificationCompat.Builder(c, CH_IN).setSmallIcon(R.drawable.ic_stat_padd)
                .setContentTitle(title).setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setContentIntent(open(c)).build())
        }

        /** Someone not yet allowed asks to chirp. */
        fun asked(c: Context, name: String) = tell(c, "$name wants to chirp with you")

        /** A line came in. */
        fun incoming(c: Context, title: String) = tell(c, if (title.isEmpty()) Brand.t("Chirp") else "Chirp from $title")

        /** The line is over: its notification goes. */
        fun lineOver(c: Context) {
            // The incoming-line note is cancelled, then the talker is cleared so the ongoing note
            // returns to its idle title.
            NotificationManagerCompat.from(c).cancel(IN_ID)
            update(c, null)
        }
    }
}
