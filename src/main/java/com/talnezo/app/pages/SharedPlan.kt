package com.talnezo.app.pages

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure shared-note-notification logic: parse the /api/shared response, dedupe
 * against the persisted already-notified set, and build the title. SharedCore
 * keeps the store (prefs), the synchronized remember-then-notify, and the
 * notification itself.
 */
object SharedPlan {
    const val CH_SHARED = "padd_shared"
    const val HASH = "#sharedlist"
    const val PLAIN = "A note was shared with you"
    const val BODY = "Tap to open it in Padd"

    /**
     * One to 64 letters, digits, "_" or "-"; also applied to the persisted set when it is read
     * back.
     */
    private val ID = Regex("^[A-Za-z0-9_-]{1,64}$")
    /**
     * Once more than 200 newer ids are remembered, an older id is dropped and could notify again.
     */
    const val KEEP = 200         // per-device seen-set cap

    data class SharedIn(val id: String, val owner: String, val isNew: Boolean)

    /** Strict parse of /api/shared: ids + owner emails, drop anything that
     *  fails the id shape. */
    fun parse(j: JSONObject?): List<SharedIn> {
        val arr = j?.optJSONArray("notes") ?: return emptyList()
        val out = ArrayList<SharedIn>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id", "")
            if (!ID.matches(id)) continue
            // A missing owner_email becomes "", which title() turns into the generic PLAIN text.
            out.add(SharedIn(id, o.optString("owner_email", "").trim(), o.optBoolean("is_new", false)))
        }
        return out
    }

    /** Only server-is_new notes not already notified on this device. */
    fun toShow(notes: List<SharedIn>, shown: List<String>): List<SharedIn> {
        val seen = shown.toMutableSet()
        // add() is false for ids already shown or earlier in this list, so duplicates within one
        // response also drop.
        return notes.filter { it.isNew && seen.add(it.id) }
    }

    fun title(owner: String): String =
        if (owner.isBlank()) PLAIN else "$owner shared a note with you"

    /** New ids moved to the end, capped to KEEP (oldest dropped first). */
    fun remember(shown: List<String>, add: List<String>): List<String> =
        (shown.filter { it !in add } + add.distinct()).takeLast(KEEP)

    /**
     * Missing or unparseable JSON gives an empty set, so notes the server still marks new can
     * notify again.
     */
    fun parseShown(s: String?): List<String> =
        try {
            val a = JSONArray(s ?: "[]")
            (0 until a.length()).map { a.optString(it, "") }.filter { ID.matches(it) }
        } catch (_: Exception) { emptyList() }

    fun shownJson(l: List<String>): String = JSONArray(l).toString()

    /** Stable per-note notification id in 0x20000..0x23FFF, above the plain
     *  fallback (0x1FFFF). */
    fun notifId(id: String): Int = 0x20000 + (id.hashCode() and 0x3FFF)
}
