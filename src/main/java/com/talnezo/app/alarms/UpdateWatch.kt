package com.talnezo.app.alarms

/**
 * Did the last update take notification access away? Pure decision.
 *
 * Reports only when the previous sighting had the capability on one
 * build and the current sighting, on a different build, lacks it.
 * Without a known previous build code this stays silent.
 */
object UpdateWatch {

    data class Seen(val code: Long, val notifications: Boolean)

    /**
     * The warning text when [prev] → [now] is a confirmed
     * update-took-it-away; null otherwise.
     */
    fun lost(prev: Seen?, now: Seen): String? =
        if (prev != null && prev.code > 0 && prev.code != now.code
            && prev.notifications && !now.notifications)
            "lost after update from ${prev.code} to ${now.code}" else null
}
