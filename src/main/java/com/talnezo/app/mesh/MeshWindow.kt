package com.talnezo.app.mesh

/**
 * MeshWindow — pure ordering logic for the frames queued during a nearby encounter
 * window: which frames go first and which fit into a byte budget.
 */
object MeshWindow {
    /**
     * `bytes` is counted against the batch budget, and `at` orders newest first within a rank.
     */
    data class W(val key: String, val kind: String, val urgent: Boolean, val bytes: Int, val at: Long)

    // Lower rank goes first: urgent non-media (1), status frames (2), other messages (3),
    // presence (4), media last (5).
    fun rank(w: W): Int {
        /**
         * Urgency only lifts non-media kinds, so an urgent "voice" or "photo" still ranks 1 here,
         * but urgent "media" stays at 5.
         */
        if (w.urgent && w.kind != "media") return 1
        if (w.kind == "st" || w.kind == "done" || w.kind == "ok") return 2
        if (w.kind == "media" || w.kind == "voice" || w.kind == "photo") return 5
        if (w.kind == "near" || w.kind == "presence") return 4
        return 3
    }

    // By rank; urgent items smaller first; then newest first.
    fun order(l: List<W>): List<W> = l.sortedWith(
        compareBy<W> { rank(it) }
            .thenBy { if (rank(it) == 1) it.bytes else 0 }
            .thenByDescending { it.at }
    )

    // The items, in order, that fit into the byte budget for one pass.
    fun batch(l: List<W>, bytes: Int): List<W> {
        var cap = bytes
        val out = ArrayList<W>()
        for (item in order(l)) {
            // Greedy fill: an item that does not fit does not end the pass. Budget 100 with items
            // 80, 50, 20 in that order gives 80 and 20.
            if (item.bytes <= cap) { out.add(item); cap -= item.bytes; continue }
            if (rank(item) <= 2) continue // too big for the rest of the budget: skipped, smaller later items may still fit
        }
        return out
    }

    /**
     * Orders a DOWN queue: frames whose key is for a nearby peer first, then by rank,
     * then newest first.
     */
    fun down(l: List<W>, forNear: (String) -> Boolean): List<W> =
        l.sortedWith(
            compareBy<W> { if (forNear(it.key)) 0 else 1 }
                .thenBy { rank(it) }
                .thenByDescending { it.at }
        )

    // Nearby record keep time (one day) and count cap.
    const val NEAR_KEEP_MS = 86_400_000L
    const val NEAR_MAX = 500
}
