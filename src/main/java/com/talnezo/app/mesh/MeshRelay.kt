package com.talnezo.app.mesh

import android.content.Context
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The relay store — mail held for other people.
 *
 * Envelopes carried on behalf of others rest here until they expire, are
 * dropped, or are let go to make room. The two caps — count and bytes —
 * make room by letting go of peers' mail first, non-urgent before urgent,
 * soonest to expire first.
 *
 * First use loads the file; changes write it back (batched on a station).
 */
object MeshRelay {

    /**
     * Each cap is checked after the new item joins. MAX_TOTAL is 5 * 1024 * 1024 = 5,242,880
     * bytes, counted from each item's stored size.
     */
    const val MAX_ITEMS = 500
    const val MAX_TOTAL = 5 * 1024 * 1024

    // A station carries far more, so its shelf is sized larger.
    const val STATION_ITEMS = 5_000
    const val STATION_TOTAL = 50 * 1024 * 1024

    @Volatile var station = false

    private var file: File? = null
    private var items: MutableList<JSONObject>? = null
    private val saver = Executors.newSingleThreadScheduledExecutor()
    @Volatile private var saveDue = false

    /**
     * Stations save in batches: items stay on the shelf at once; the file
     * follows within a few seconds. Otherwise every change is written now.
     */
    private fun save() {
        if (station) {
            // A write is already scheduled and will pick up this change, so a burst of changes
            // costs one write.
            if (saveDue) return
            saveDue = true
            // This locks the same monitor as the @Synchronized methods, so a batched write never
            // runs in the middle of a change.
            saver.schedule({ synchronized(this) {
                saveDue = false; saveNow()
            } }, 3, TimeUnit.SECONDS)
        } else saveNow()
    }

    /** Drops items whose expiry has passed; true if any were removed. */
    internal fun prune(l: MutableList<JSONObject>, now: Long): Boolean =
        l.removeAll { it.optLong("exp", 0) < now }

    /** What the shelf keeps: anything but "want"/"part" requests and chirps. */
    fun keeps(t: String): Boolean = t !in setOf("want", "part") && !MeshChirp.isChirp(t)

    @Synchronized
    fun put(c: Context, r: String, env: JSONObject, exp: Long, from: String, cameFrom: String?, now: Long): Int {
        // A type refused for storing never rests on the shelf.
        if (MeshChirp.refused(env.optString("t"), "store")) return 0
        if (!keeps(env.optString("t"))) return 0
        val l = list(c)
        prune(l, now)
        // Expired items are pruned first, so an expired copy of the same r never blocks storing a
        // fresh one.
        if (l.any { it.optString("r") == r }) return 0   // carried already
        val item = JSONObject()
            .put("r", r).put("env", env).put("exp", exp)
            .put("size", env.toString().toByteArray().size)
            .put("from", from).put("came", cameFrom ?: "")
            .put("sent", JSONArray().also { if (cameFrom != null) it.put(cameFrom) })
        l.add(item)
        return makeRoom(
            l,
            if (station) STATION_ITEMS else MAX_ITEMS,
            if (station) STATION_TOTAL else MAX_TOTAL,
            MeshStore.get(c).myId()
        ).also { save() }
    }

    /**
     * Let go until both caps hold, returning how many were let go. Only
     * peers' mail is let go — never items [from] this device's own id
     * ([me]) — non-urgent before urgent, soonest to expire first.
     */
    fun makeRoom(l: MutableList<JSONObject>, most: Int, big: Int, me: String): Int {
        // An item without a size counts as zero bytes.
        var bytes = l.sumOf { it.optInt("size", 0) }
        if (l.size <= most && bytes <= big) return 0
        var evicted = 0
        // Urgent items sort last, so they are the last to give way.
        fun urgent(x: JSONObject) = x.optJSONObject("env")?.optJSONObject("body")
            ?.optBoolean("urgent", false) == true
        // The sort works on a filtered copy, so removing from l while walking it is allowed. Own
        // items are never let go, so the caps can stay exceeded. With an empty me, every item may
        // be let go.
        l.filter { me.isEmpty() || it.optString("from") != me }
            .sortedWith(compareBy({ if (urgent(it)) 1 else 0 }, { it.optLong("exp", 0) }))
            .forEach { x ->
                if (l.size <= most && bytes <= big) return evicted
                // For example, with 502 items under a 500 cap, the two earliest-expiring
                // non-urgent peer items go and 2 is returned.
                l.remove(x); bytes -= x.optInt("size", 0); evicted++
            }
        return evicted
    }

    /** Forget these. Returns how many were actually let go. */
    @Synchronized
    fun drop(c: Context, rs: Set<String>): Int {
        val l = list(c)
        val before = l.size
        if (l.removeAll { it.optString("r") in rs }) save()
        return before - l.size
    }

    /** Forget [r]. */
    @Synchronized
    fun remove(c: Context, r: String) {
        if (list(c).removeAll { it.optString("r") == r }) save()
    }

    /** Every carried item, as-is (prunes expired ones along the way). */
    @Synchronized
    fun all(c: Context, now: Long): List<JSONObject> =
        list(c).also { if (prune(it, now)) save() }.toList()

    /** Note that [name] now holds its own copy of [r]. */
    @Synchronized
    fun sent(c: Context, r: String, name: String) {
        val item = list(c).firstOrNull { it.optString("r") == r } ?: return
        val sent = item.optJSONArray("sent") ?: JSONArray().also { item.put("sent", it) }
        // Each holder is recorded once.
        for (i in 0 until sent.length()) if (sent.optString(i) == name) return
        sent.put(name)
    }

    /** Pull [name] back out of the holders of [r]. */
    @Synchronized
    fun unsent(c: Context, r: String, name: String) {
        val item = list(c).firstOrNull { it.optString("r") == r } ?: return
        val sent = item.optJSONArray("sent") ?: return
        // Walking backwards keeps the indices not yet visited valid after a removal.
        for (i in sent.length() - 1 downTo 0)
            if (sent.optString(i) == name) { sent.remove(i); save() }
    }

    /** Has [name] been handed a copy of this item? (It came from them, or we told them.) */
    fun has(x: JSONObject, name: String): Boolean {
        val sent = x.optJSONArray("sent") ?: return false
        for (i in 0 until sent.length()) if (sent.optString(i) == name) return true
        return false
    }

    /**
     * Wipe the shelf, or, with [keepFrom], everything not from that sender.
     * Returns how many were cleared.
     */
    @Synchronized
    fun clear(c: Context, keepFrom: String? = null): Int {
        val l = list(c)
        val before = l.size
        // With keepFrom set, only that sender's items survive.
        if (keepFrom == null) l.clear() else l.removeAll { it.optString("from") != keepFrom }
        if (l.size != before) save()
        return before - l.size
    }

    private fun list(c: Context): MutableList<JSONObject> {
        items?.let { return it }
        val f = File(c.applicationContext.filesDir, "mesh-relay.json").also { file = it }
        val out = try {
            val a = JSONArray(f.readText())
            // Entries that are not objects are skipped.
            MutableList(a.length()) { a.optJSONObject(it) }.filterNotNull().toMutableList()
        } catch (e: Exception) { mutableListOf() }
        return out.also { items = it }
    }

    private fun saveNow() {
        val f = file ?: return
        val a = JSONArray()
        items?.forEach { a.put(it) }
        // Writing to a temporary file and renaming it keeps a half-written file from replacing the
        // good one. If the rename fails, the file is written directly.
        try { val t = File(f.path + ".tmp"); t.writeText(a.toString())
            if (!t.renameTo(f)) f.writeText(a.toString()) }
        catch (e: Exception) { /* a failed save loses nothing: the next one has the whole list */ }
    }
}
