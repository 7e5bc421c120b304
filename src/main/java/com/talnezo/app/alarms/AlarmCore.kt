package com.talnezo.app.alarms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.UserManager
import androidx.core.content.ContextCompat
import com.talnezo.app.Brand
import com.talnezo.app.MainActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Alarm engine: keeps the alarm list, arms the system wake-up, records
 * firings and user actions, and queues handled entries for sending.
 */
object AlarmCore {
    private const val PREFS = "padd_alarms"
    private const val REQ_FIRE = 1
    private const val REQ_SHOW = 2
    private const val REQ_REMIND = 3

    /**
     * Volatile so the unlocked check in prefs sees a true written by another thread.
     */
    @Volatile
    private var moved = false
    private val lock = Any() // prefs are a single read-modify-write; serialize it

    /**
     * Alarm state lives on device-protected storage, so it can be read
     * before the user has unlocked the device after a boot. Prefs left in
     * credential-encrypted storage are moved across once, and only while
     * the user is unlocked.
     */
    private fun prefs(c: Context): SharedPreferences {
        val app = c.applicationContext
        val store = app.createDeviceProtectedStorageContext()
        // The first check runs without the lock so later calls skip it. Until the user unlocks,
        // moved stays false and every call checks again.
        if (!moved) synchronized(lock) {
            if (!moved) {
                val unlocked = app.getSystemService(UserManager::class.java)?.isUserUnlocked == true
                if (unlocked) {
                    // moved is set even when the move throws, so the move runs at most once per
                    // process after unlock.
                    try { store.moveSharedPreferencesFrom(app, PREFS) } catch (_: Exception) {}
                    moved = true
                }
            }
        }
        // The device-protected store is returned even before the move, so alarms stay readable
        // after boot while locked.
        return store.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    private fun strings(c: Context, key: String): MutableSet<String> {
        val j = try { JSONArray(prefs(c).getString(key, "[]")) } catch (e: Exception) { JSONArray() }
        return (0 until j.length()).map { j.optString(it) }.filter { it.isNotEmpty() }.toMutableSet()
    }

    private fun putStrings(c: Context, key: String, v: Collection<String>) {
        // apply writes to disk asynchronously, but later reads in this process already see the
        // value.
        prefs(c).edit().putString(key, JSONArray(v.toList()).toString()).apply()
    }

    fun list(c: Context): List<NativeAlarm> = AlarmPlan.parseList(prefs(c).getString("list", null))
    private fun putList(c: Context, l: List<NativeAlarm>) = prefs(c).edit().putString("list", AlarmPlan.listJson(l)).apply()
    fun find(c: Context, id: String): NativeAlarm? = list(c).firstOrNull { it.id == id }

    // --- persistence: the web alarms ------------------------------------

    /**
     * Replaces the list with the web's alarms. Snooze firings still
     * queued in the actions survive the merge.
     */
    fun schedule(c: Context, web: List<NativeAlarm>) {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // Snooze firings still referenced by queued actions are passed in so the new list
            // keeps them.
            val next = AlarmPlan.replace(web, list(c), queuedSnoozeIds(c), now)
            putList(c, next)
            // Drop rung markers that no longer match the new list.
            putStrings(c, "rung", AlarmPlan.pruneRung(strings(c, "rung"), next))
            prefs(c).edit().putLong("listAt", now).apply()
        }
        arm(c)
        if (handledOut(c).isNotEmpty()) HandledSend.send(c)
        // Stop ringing alarms that are no longer in the list.
        RingService.stopMissing(c, list(c).map { it.id }.toSet())
    }

    // --- arming: exact wake-up of the RTC -------------------------------

    fun arm(c: Context) {
        val am = c.getSystemService(AlarmManager::class.java) ?: return
        val fire = PendingIntent.getBroadcast(
            c, REQ_FIRE, Intent(c, AlarmReceiver::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val next = synchronized(lock) {
            AlarmPlan.nextTrigger(list(c), System.currentTimeMillis(), strings(c, "rung"))
        }
        if (next == null) {
            // Nothing left to ring, so any pending wake-up is removed.
            am.cancel(fire)
        } else if (canExact(c)) {
            val show = PendingIntent.getActivity(
                c, REQ_SHOW, Intent(c, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The show intent is what the system opens from its alarm-clock display.
            am.setAlarmClock(AlarmManager.AlarmClockInfo(next, show), fire)
        } else {
            // Used when exact alarms are not permitted. It still fires during idle, but the time
            // may drift.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, fire)
        }
        // "not seen for a while" reminder, six days after the last schedule.
        val seen = prefs(c).getLong("listAt", 0L)
        val remind = PendingIntent.getBroadcast(
            c, REQ_REMIND, Intent(c, ReminderReceiver::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // listAt of 0 means schedule never ran. A list holding only test alarms gets no reminder.
        if (seen > 0 && list(c).any { !it.isTest }) {
            // Six days after listAt. RTC does not wake the device, so the reminder waits for the
            // next wake.
            am.set(AlarmManager.RTC, seen + AlarmPlan.REMIND_AFTER_MS, remind)
        } else {
            am.cancel(remind)
        }
    }

    /** Whether exact alarms (setAlarmClock) are allowed. */
    fun canExact(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            c.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true

    // --- firing ---------------------------------------------------------

    /** Starts ringing the alarms that are due and have not rung yet. */
    fun onFire(c: Context) {
        val due = synchronized(lock) {
            val now = System.currentTimeMillis()
            val rung = strings(c, "rung")
            val due = AlarmPlan.due(list(c), now, rung)
            if (due.isNotEmpty()) {
                // Rung ids are written in the same lock span that finds them due, so a second
                // onFire cannot start the same alarm again.
                rung += due.map { it.id }
                putStrings(c, "rung", rung)
                // Test alarms are not reported as fired.
                putStrings(c, "fired", (strings(c, "fired") + due.filter { !it.isTest }.map { it.id }).toList().takeLast(50))
            }
            due
        }
        if (due.isNotEmpty()) {
            val svc = Intent(c, RingService::class.java).setAction(RingService.ACTION_RING)
                .putExtra(RingService.EXTRA_IDS, due.map { it.id }.toTypedArray())
            ContextCompat.startForegroundService(c, svc)
            PaddAlarmsPlugin.emit("fired")
        }
        // Re-armed after every firing so the next due alarm gets its wake-up.
        arm(c)
        if (handledOut(c).isNotEmpty()) HandledSend.send(c)
    }

    // --- actions --------------------------------------------------------

    /**
     * `firingId` may be a declared firing or a snooze; it is looked up in
     * the active list. `sent` is handed to the send when a link exists,
     * otherwise it is invoked right away.
     */
    fun handle(c: Context, firingId: String, action: String, minutes: Int, baby: String? = null, sent: (() -> Unit)? = null) {
        val fired = find(c, firingId)

        // Stop the ring; a real firing records the action and queues it.
        RingService.stop(c, firingId)
        // Unknown or test firings only stop ringing and re-arm. Nothing is recorded or sent, and
        // sent runs at once.
        if (fired != null && !fired.isTest) {
            val now = System.currentTimeMillis()
            synchronized(lock) {
                val obj = JSONObject().put("id", firingId).put("action", action)
                    .put("minutes", minutes).put("at", now)
                if (baby != null) obj.put("baby", baby)
                if (action == "snooze") {
                    val sn = AlarmPlan.snoozeOf(fired, now, minutes)
                    obj.put("snoozeId", sn.id)
                    // Any earlier entry with the snooze id is removed first, so snoozing again
                    // replaces it instead of duplicating it.
                    putList(c, list(c).filter { it.id != sn.id } + sn)
                }
                val out = actions(c).put(obj)
                prefs(c).edit().putString("actions", out.toString()).apply()
                // A null entry means nothing is queued for sending.
                HandledPlan.entry(firingId, action, minutes, now)?.let { e ->
                    putOut(c, HandledPlan.add(outbox(c), e, now))
                }
            }
            arm(c)
            PaddAlarmsPlugin.emit("action")
            // Without a link, sent still runs so the caller is not left waiting.
            if (link(c) != null) HandledSend.send(c, done = sent) else sent?.invoke()
        } else {
            arm(c)
            sent?.invoke()
        }
    }

    /** Link to the server: URL, device key, and the device key's SHA-256 hex. */
    class Link(val url: String, val deviceKey: String, val key: String)

    fun link(c: Context): Link? {
        val p = prefs(c)
        val url = p.getString("linkUrl", "") ?: ""
        val device = p.getString("linkDeviceKey", "") ?: ""
        /**
         * Only https URLs with a device key form a link.
         */
        if (!url.startsWith("https://") || device.isEmpty()) return null
        return Link(url, device, HandledPlan.sha256Hex(device))
    }

    /** Stores the link URL (https only) and a device key, created once. */
    fun setLink(c: Context, url: String): Link? {
        if (!url.startsWith("https://")) return null
        synchronized(lock) {
            val p = prefs(c)
            // An existing device key is reused, so changing the URL keeps the same key.
            val device = p.getString("linkDeviceKey", "")?.takeIf { it.isNotEmpty() }
                ?: HandledPlan.newDeviceKey()
            p.edit().putString("linkUrl", url.trimEnd('/')).putString("linkDeviceKey", device).apply()
        }
        if (handledOut(c).isNotEmpty()) HandledSend.send(c)
        return link(c)
    }

    /** Outbox of handled entries waiting to be sent. */
    private fun outbox(c: Context): JSONArray =
        try { JSONArray(prefs(c).getString("handledOut", "[]")) } catch (_: Exception) { JSONArray() }

    private fun putOut(c: Context, a: JSONArray) =
        prefs(c).edit().putString("handledOut", a.toString()).apply()

    /** Pending handled entries, with expired ones pruned. */
    fun handledOut(c: Context): List<JSONObject> = synchronized(lock) {
        HandledPlan.objs(HandledPlan.prune(outbox(c), System.currentTimeMillis()))
    }

    /** Removes the sent entries and prunes expired ones. */
    fun handledSent(c: Context, sent: List<JSONObject>) = synchronized(lock) {
        putOut(c, HandledPlan.prune(HandledPlan.without(outbox(c), sent), System.currentTimeMillis()))
    }

    private fun actions(c: Context): JSONArray =
        try { JSONArray(prefs(c).getString("actions", "[]")) } catch (e: Exception) { JSONArray() }

    /**
     * The queue atomically: without this, an action that lands between
     * reading and emptying would disappear. Taking and setting it empty
     * happen in the same lock span as adding in [handle].
     */
    fun takeActions(c: Context): JSONArray = synchronized(lock) {
        // Read and reset happen under one lock, the same lock handle takes when appending, so no
        // action is lost between them.
        actions(c).also { prefs(c).edit().putString("actions", "[]").apply() }
    }

    fun takeFired(c: Context): List<String> = synchronized(lock) {
        // Same take-and-clear pattern as takeActions, for the fired ids.
        strings(c, "fired").toList().also { putStrings(c, "fired", emptyList()) }
    }

    /** Ids of snooze firings still queued in the actions; [schedule] keeps them. */
    private fun queuedSnoozeIds(c: Context): Set<String> {
        val j = actions(c)
        return (0 until j.length()).mapNotNull {
            j.optJSONObject(it)?.optString("snoozeId", "")?.takeIf { id -> id.isNotEmpty() }
        }.toSet()
    }

    // --- diagnostics + maintenance --------------------------------------

    fun setSoundError(c: Context, err: String?) {
        prefs(c).edit().apply {
            if (err == null) { remove("lastSoundError"); remove("lastSoundErrorAt") }
            else { putString("lastSoundError", err); putLong("lastSoundErrorAt", System.currentTimeMillis()) }
        }.apply()
    }

    fun soundError(c: Context): String? =
        prefs(c).getString("lastSoundError", null)

    /**
     * Records the version code and notification state at start, and notes
     * what an update lost compared with the previous start.
     */
    fun noteStart(c: Context, versionCode: Long, notifications: Boolean) {
        val p = prefs(c)
        // contains separates a first start (no previous record) from a stored code of 0.
        val prev = if (p.contains("startCode"))
            UpdateWatch.Seen(p.getLong("startCode", 0), p.getBoolean("startNotifications", false))
        else null
        val e = p.edit()
            .putLong("startCode", versionCode)
            .putBoolean("startNotifications", notifications)
        // The notice is only overwritten when something was lost. Otherwise the earlier notice
        // stays.
        UpdateWatch.lost(prev, UpdateWatch.Seen(versionCode, notifications))?.let {
            e.putString("lostAfterUpdate", it)
        }
        e.apply()
    }

    /** The notice recorded by [noteStart], if any. */
    fun lostAfterUpdate(c: Context): String? = prefs(c).getString("lostAfterUpdate", null)

    fun test(c: Context) {
        // The test alarm rings 10 seconds from now.
        val at = System.currentTimeMillis() + AlarmPlan.TEST_DELAY_MS
        val t = NativeAlarm(
            "test@" + AlarmPlan.iso(at), at,
            Brand.t("Padd test alarm: it works!"),
            Brand.t("Your alarms will ring like this, even when Padd is closed."),
            AlarmPlan.KIND_TEST,
        )
        // Any earlier test alarm is replaced, so at most one exists.
        synchronized(lock) { putList(c, list(c).filter { !it.isTest }.plus(t)) }
        arm(c)
    }

    fun restore(c: Context) {
        synchronized(lock) {
            putList(c, AlarmPlan.restore(prefs(c).getString("list", null), System.currentTimeMillis()))
        }
        arm(c)
    }
}
