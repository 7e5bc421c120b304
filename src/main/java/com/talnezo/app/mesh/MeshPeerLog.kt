package com.talnezo.app.mesh

import org.json.JSONArray

/** The "peers sent" log line. */
object MeshPeerLog {
    /** Counts in-range phones and stations in a peers array. */
    fun line(peers: JSONArray): String {
        val rows = (0 until peers.length()).mapNotNull { peers.optJSONObject(it) }
        // Phones count only when in range; stations count whether in range or not.
        val phones = rows.count { it.optBoolean("inRange") && !it.optBoolean("station") }
        val stations = rows.count { it.optBoolean("station") }
        return "mesh: peers sent $phones in range, $stations stations"
    }
}
