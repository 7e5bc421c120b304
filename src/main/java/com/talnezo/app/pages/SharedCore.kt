package com.talnezo.app.pages

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.talnezo.app.Brand
import com.talnezo.app.R

/**
 * Shared-note-with-me notifications: channel, a wake read of GET /api/shared,
 * and a remember-then-notify dedupe against the per-device seen-set persisted
 * in padd_shared.
 */
object SharedCore {
    private const val PREFS = "padd_shared"
    private val lock = Any()
    private const val PLAIN_ID = 0x1FFFF // fallback id when the read fails

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun shown(c: Context): List<String> = SharedPlan.parseShown(prefs(c).getString("shown", null))

    fun channel(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        val ch = NotificationChannel(SharedPlan.CH_SHARED, "Shared notes", NotificationManager.IMPORTANCE_DEFAULT)
        ch.description = "When someone shares a note with you"
        ch.lockscreenVisibility = android.app.Notification.VISIBILITY_PRIVATE
        nm.createNotificationChannel(ch)
    }

    /** The one authed read: list only the never-notified notes and show each,
     *  remembering them under the lock before notifying, so a crash can drop
     *  a notification but never duplicate one. */
    fun onWake(c: Context) {
        channel(c)
        val r = PageCore.http(c, "GET", PageCore.view(c) + "/api/shared?new=1")
        if (r.status != 200 || r.json == null) {
            // A single fixed id, so repeated failed reads replace one generic notification instead
            // of stacking.
            notify(c, PLAIN_ID, SharedPlan.PLAIN) // read failed: a generic notification
            return
        }
        // The lock serializes the read and write of "shown", so two wakes in this process can't
        // both pick the same id.
        val toShow = synchronized(lock) {
            val shown = shown(c)
            val s = SharedPlan.toShow(SharedPlan.parse(r.json), shown)
            // apply() updates the in-memory prefs at once, so the next read under the lock already
            // sees these ids.
            if (s.isNotEmpty()) prefs(c).edit()
                .putString("shown", SharedPlan.shownJson(SharedPlan.remember(shown, s.map { it.id }))).apply()
            s
        }
        // Notify outside the lock.
        for (n in toShow) notify(c, SharedPlan.notifId(n.id), SharedPlan.title(n.owner))
    }

    private fun notify(c: Context, id: Int, title: String) {
        // Using the notification id as request code gives each note its own PendingIntent rather
        // than sharing one.
        val pi = PendingIntent.getActivity(c, id, PageCore.openIntent(c, SharedPlan.HASH),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(c, SharedPlan.CH_SHARED)
            .setSmallIcon(R.drawable.ic_stat_padd)
            .setContentTitle(title)
            .setContentText(Brand.t(SharedPlan.BODY))
            .setColor(0xFF1E8E4E.toInt())
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(NotificationCompat.Builder(c, SharedPlan.CH_SHARED)
                .setSmallIcon(R.drawable.ic_stat_padd).setContentTitle(SharedPlan.PLAIN).build())
            .setContentIntent(pi)
            .build()
        // A SecurityException is swallowed; the id is already remembered, so that note is not
        // shown again later.
        try { NotificationManagerCompat.from(c).notify(id, n) } catch (_: SecurityException) {}
    }
}
