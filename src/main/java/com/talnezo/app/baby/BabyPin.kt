/*
 * Keeps baby-care state as one JSON string in private shared preferences and draws it into an
 * ongoing notification, a home-screen widget and a repeating refresh alarm. The page writes state
 * through setState, which re-renders at once. Button presses come in through BabyActionReceiver to
 * press, which queues them for the page to drain with take and mirrors the change into local
 * state. Elapsed times are computed at each render from stored timestamps, so the 15-minute tick
 * only needs to call render again. press and take are synchronized on this object, so their
 * read-modify-write of the queue does not interleave.
 */
package com.talnezo.app.baby

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.talnezo.app.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * Baby care in your pocket — a persistent notification with action
 * buttons (Feed / Wet / Poop / Sleep) and a home-screen widget, plus
 * the stored state and the queue of button presses the page reads.
 *
 * Elapsed times are derived from the stored last-at timestamps, so no
 * history is kept here.
 */
object BabyPin {
    const val CHANNEL = "baby_pinned"
    /**
     * NOTE_ID is both the notification id and the base for every PendingIntent request code below:
     * launch uses -1, notification buttons +1 to +4, widget buttons +11 to +14 and the tick +20,
     * so none of them replace each other.
     */
    const val NOTE_ID = 5810
    const val ACTION = "com.talnezo.app.baby.ACT"
    private const val PREFS = "padd.baby"

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * A missing or unparsable state falls back to an empty object, so every reader gets opt*
     * defaults instead of an exception.
     */
    fun state(c: Context): JSONObject =
        try { JSONObject(prefs(c).getString("state", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }

    /** Page pushes {name,on,lastFeedAt,feedingSince,lastDiaperAt,sleepingSince}. */
    fun setState(c: Context, st: JSONObject) {
        prefs(c).edit().putString("state", st.toString()).apply(); render(c)
    }

    /** Returns the queued button presses and clears the queue. */
    @Synchronized
    fun take(c: Context): JSONArray {
        // The read and the reset happen together under the lock, so a press cannot slip in between
        // and be lost.
        val arr = try { JSONArray(prefs(c).getString("queue", "[]")) } catch (e: Exception) { JSONArray() }
        prefs(c).edit().putString("queue", "[]").apply()
        return arr
    }

    /** Swallow a button press: log the event, update local state so the
     *  notification reflects it immediately, and queue it for the page. */
    @Synchronized
    fun press(c: Context, act: String) {
        // Presses are dropped until the page has pushed a state with a name.
        val st = state(c); if (st.optString("name").isEmpty()) return
        val now = System.currentTimeMillis()
        // Each entry copies baby, note_id and note_title from the stored state, so the page can
        // file the event even if the state changes later.
        val arr = try { JSONArray(prefs(c).getString("queue", "[]")) } catch (e: Exception) { JSONArray() }
        arr.put(JSONObject().put("act", act).put("baby", st.optString("baby"))
            .put("note_id", st.optString("note_id")).put("note_title", st.optString("note_title")).put("at", now))
        prefs(c).edit().putString("queue", arr.toString()).apply()
        // local mirror so the ongoing notification updates instantly
        when (act) {
            "feed" -> if (st.optLong("feedingSince") > 0) { st.put("lastFeedAt", st.optLong("feedingSince")); st.put("feedingSince", 0) } else st.put("feedingSince", now)
            "wet", "poop" -> st.put("lastDiaperAt", now)
            "sleep" -> st.put("sleepingSince", if (st.optLong("sleepingSince") > 0) 0L else now)
        }
        // setState both saves the mirrored state and re-renders, so button labels such as Stop
        // feed or Wake flip right away.
        setState(c, st)
    }

    /**
     * Rounds to the nearest minute and clamps negative spans to zero. For example, 5,400,000 ms
     * gives 90 minutes, then "1h 30m". 29,999 ms rounds to "0m".
     */
    fun fmt(ms: Long): String {
        val m = Math.max(0L, Math.round(ms / 60000.0)).toInt()
        return if (m < 60) "${m}m" else "${m / 60}h ${String.format("%02d", m % 60)}m"
    }

    /**
     * An ongoing feed wins the title line and sleep wins the detail line over the diaper time. The
     * footer always reports the last finished feed and is shown only on the widget.
     */
    private fun lines(st: JSONObject, now: Long): Triple<String, String, String> {
        val name = st.optString("name", "Baby")
        val lastFeed = st.optLong("lastFeedAt"); val feeding = st.optLong("feedingSince")
        val lastDiaper = st.optLong("lastDiaperAt"); val sleeping = st.optLong("sleepingSince")
        val health = "$name · " + (if (feeding > 0) "feeding for ${fmt(now - feeding)}" else if (lastFeed <= 0) "no feeds yet" else "fed ${fmt(now - lastFeed)} ago")
        val det = if (sleeping > 0) "Sleeping for ${fmt(now - sleeping)}" else "Diaper " + (if (lastDiaper > 0) "${fmt(now - lastDiaper)} ago" else "—")
        val foot = if (lastFeed > 0) "${fmt(now - lastFeed)} since feed" else "No feeds yet"
        return Triple(health, det, foot)
    }

    /**
     * Each act gets its own intent action as well as its own request code. FLAG_UPDATE_CURRENT
     * refreshes the extras when render rebuilds the intent.
     */
    private fun pi(c: Context, act: String, req: Int): PendingIntent {
        val i = Intent(c, BabyActionReceiver::class.java).setAction("$ACTION.$act").putExtra("act", act)
        return PendingIntent.getBroadcast(c, NOTE_ID + req, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun render(c: Context) {
        val st = state(c)
        val (health, det, foot) = lines(st, System.currentTimeMillis())
        val hasName = st.optString("name").isNotEmpty()

        // ── Notification (tap body → opens the app; action buttons press) ──
        val nm = NotificationManagerCompat.from(c)
        // A named state that is switched off, and an empty state, both cancel the notification.
        if (hasName && st.optBoolean("on")) {
            val mgr = c.getSystemService(NotificationManager::class.java)
            // The channel is created only when it is absent, at low importance, so the
            // every-15-minute re-posts stay silent.
            if (mgr.getNotificationChannel(CHANNEL) == null)
                mgr.createNotificationChannel(NotificationChannel(CHANNEL, "Baby care", NotificationManager.IMPORTANCE_LOW))
            val launch = c.packageManager.getLaunchIntentForPackage(c.packageName)
            val b = NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_recent_history)
                .setContentTitle(health).setContentText(det)
                .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false).setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(if (launch != null) PendingIntent.getActivity(c, NOTE_ID - 1, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) else null)
                .addAction(0, if (st.optLong("feedingSince") > 0) "Stop feed" else "Feed", pi(c, "feed", 1))
                .addAction(0, "Wet", pi(c, "wet", 2))
                .addAction(0, "Poop", pi(c, "poop", 3))
                .addAction(0, if (st.optLong("sleepingSince") > 0) "Wake" else "Sleep", pi(c, "sleep", 4))
            // Without notification permission the post is skipped and the widget and tick below
            // still update.
            try { nm.notify(NOTE_ID, b.build()) } catch (e: SecurityException) { /* notification permission missing */ }
        } else nm.cancel(NOTE_ID)

        // ── Home-screen widget (timestamps + mirror buttons) ──
        val widgetManager = AppWidgetManager.getInstance(c)
        // The widget is redrawn only when at least one instance is placed.
        val ids = widgetManager.getAppWidgetIds(ComponentName(c, BabyWidget::class.java))
        if (ids.isNotEmpty()) {
            val rv = RemoteViews(c.packageName, R.layout.baby_widget)
            rv.setTextViewText(R.id.baby_w_name, if (hasName) st.optString("name") else "Baby care")
            rv.setTextViewText(R.id.baby_w_since, if (hasName) foot else "Open a Baby care page in Padd")
            rv.setOnClickPendingIntent(R.id.baby_w_feed, pi(c, "feed", 11))
            rv.setOnClickPendingIntent(R.id.baby_w_wet, pi(c, "wet", 12))
            rv.setOnClickPendingIntent(R.id.baby_w_poop, pi(c, "poop", 13))
            rv.setOnClickPendingIntent(R.id.baby_w_sleep, pi(c, "sleep", 14))
            widgetManager.updateAppWidget(ids, rv)
        }

        // ── timestamp refresh tick (only while there's something to show) ──
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val tick = PendingIntent.getBroadcast(c, NOTE_ID + 20, Intent(c, BabyActionReceiver::class.java)
            .setAction("$ACTION.tick").putExtra("act", "tick"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The tick runs only while the notification or a widget can show times. Because the
        // PendingIntent is built the same way each time, cancel matches the scheduled one.
        // ELAPSED_REALTIME does not wake the device.
        if (hasName && (st.optBoolean("on") || ids.isNotEmpty()))
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 15 * 60_000L, 15 * 60_000L, tick)
        else am.cancel(tick)
    }
}
