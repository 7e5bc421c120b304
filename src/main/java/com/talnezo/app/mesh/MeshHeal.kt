package com.talnezo.app.mesh

/**
 * mesh heal. decides when the phone's own radio needs mending and
 * how often a heal step may run.
 *
 *   * it watches its own send queue, its own send failures and the
 *     discovery rhythm: any of those dying out is a sign the phone's
 *     own radio is a bad relay.
 *   * it only blames the radio when there was someone out there to
 *     hear: a phone put down with nobody near never blames the radio.
 *   * every kind of heal is rate-limited on its own: increasing
 *     backoff, a count of heals in a row, and a per-hour cap.
 *   * it tells the truth: when it cannot start it says why; after
 *     too many heals in a row it says "stuck".
 */
object MeshHeal {
    /** how often the daemon looks at the mesh for signs. */
    const val CHECK_MS = 15_000L
    /** no discovery in this long while there were peers = quiet. */
    const val QUIET_MS = 120_000L
    /** connecting for this long = stuck. */
    const val CONNECTING_MS = 60_000L
    /** a peer not heard from in this long gets nothing more queued. */
    const val PEER_QUIET_MS = 150_000L

    /** wait before the next heal, by how many heals already ran in a row. */
    val BACKOFF_MS = longArrayOf(5_000L, 30_000L, 120_000L)
    const val PER_HOUR = 10
    const val SEND_FAILS = 5
    /**
     * mayQueue allows fewer than this many outstanding, since its check is strictly less.
     */
    const val OUTSTANDING_MAX = 16

    /** the radio's own error code; always counts as bad. */
    const val RADIO_ERROR = 8007

    /** how long a good answer keeps the network counted as online. */
    const val NET_OK_MS = 60_000L

    const val FAILS_TO_SHOW = 3

    class Health {
        @Volatile var okAt = 0L
        @Volatile var failAt = 0L
        /** when the transport went up or changed. a flap asks the other side
         * again at once instead of waiting. */
        @Volatile var netAt = 0L

        fun online(validated: Boolean, now: Long): Boolean = when {
            !validated -> false
            // The newest answer is a failure no older than the last flap, so the network is
            // offline.
            failAt > okAt && failAt >= netAt -> false // a failure before the last flap does not count
            okAt >= netAt && now - okAt < NET_OK_MS -> true // recently verified
            // After a flap with no answer yet, a validated network counts as online until it has
            // been asked.
            okAt < netAt && failAt < netAt -> true // new transport, not spoken yet
            else -> false
        }

        /** ask now? a flap asks at once. otherwise once every 30s. */
        fun due(validated: Boolean, now: Long): Boolean =
            validated && ((okAt < netAt && failAt < netAt) ||
                now - maxOf(okAt, failAt) >= 30_000L)

        fun answered(ok: Boolean, now: Long) {
            if (ok) okAt = now else failAt = now
        }

        fun newNetwork(now: Long) { netAt = now }
    }

    /** what the daemon's watcher sees */
    data class Seen(val bad: Boolean, val why: String)

    /** one kind of heal action. each kind is rate-limited on its own. */
    class Kind(val what: String) {
        var lastAt = 0L
        var done = 0
        /**
         * Set to done before the increment, so it counts only the heals that ran before the
         * current one.
         */
        var failed = 0 // heals in a row before this check
        val hour = ArrayDeque<Long>()

        val healing: Boolean get() = done > 0
        fun failedInRow(): Int = synchronized(this) { failed }

        /** what to do THIS check, or nothing. */
        @Synchronized
        fun next(s: Seen, now: Long): String? {
            // Drop heals older than an hour. Entries are added in time order, so only the front
            // can expire.
            while (hour.isNotEmpty() && now - hour.first() >= 3_600_000L) hour.removeFirst()
            // Clears the run counts but not the hour list, so the per-hour cap still holds after a
            // recovery.
            if (!s.bad) { done = 0; failed = 0; return null } // it looks fine: clean up
            // each retry in a row waits longer
            failed = done
            // After 1 heal in a row wait 5 s, after 2 wait 30 s, after 3 or more wait 120 s. The
            // first heal in a run starts at once.
            val wait = if (failed == 0) 0L else BACKOFF_MS[minOf(done - 1, BACKOFF_MS.size - 1)]
            if (done > 0 && now - lastAt < wait) return null
            // Checked after the backoff: at most PER_HOUR heals start in any rolling hour, through
            // good checks too, until reset.
            if (hour.size >= PER_HOUR) return null // per-hour cap
            done++; lastAt = now; hour.addLast(now)
            return "heal $what ${s.why}"
        }

        /** forget every heal done so far, including the per-hour count. */
        @Synchronized
        fun reset() { done = 0; lastAt = 0L; hour.clear(); failed = 0 }
    }

    /**
     * is the phone's OWN radio failing? reads only state we already
     * have, so it never touches the network. returns bad with the
     * reason, or not bad with "" when everything is fine.
     */
    fun aware(available: Boolean, stuck: Boolean, sendFails: Int, sinceEventMs: Long, hadPeers: Boolean): Seen {
        // With the radio unavailable nothing is blamed. A stuck queue outranks send failures,
        // which outrank quiet.
        if (!available) return Seen(false, "")
        if (stuck) return Seen(true, "send queue stuck")
        if (sendFails >= SEND_FAILS) return Seen(true, "$sendFails sends failed in a row")
        if (hadPeers && sinceEventMs >= QUIET_MS) {
            return Seen(true, "no discovery for ${sinceEventMs / 1000} s")
        }
        return Seen(false, "")
    }

    /** Nearby problems: a radio error or a failed advertise ("adv") or
     * discovery ("disc") is bad at once; connecting only counts once it
     * has been stuck for CONNECTING_MS. */
    fun nearby(problem: String, code: Int, connectingMs: Long): Seen = when {
        // Checked first so a radio error wins over an adv or disc reason.
        code == RADIO_ERROR -> Seen(true, "radio error")
        problem == "adv" || problem == "disc" -> Seen(true, "$problem failed ($code)")
        connectingMs >= CONNECTING_MS -> Seen(true, "stuck connecting ${connectingMs / 1000} s")
        else -> Seen(false, "")
    }


    /**
     * the status word for the panel: "stuck" after FAILS_TO_SHOW heals
     * in a row, "cant:" with the reason it cannot start, otherwise
     * "healing" while a heal runs, or nothing.
     */
    fun line(healing: Boolean, failedInRow: Int, cantStart: String): String = when {
        // Stuck outranks a start reason, which outranks healing.
        failedInRow >= FAILS_TO_SHOW -> "stuck"
        cantStart.isNotEmpty() -> "cant:$cantStart"
        healing -> "healing"
        else -> ""
    }

    /**
     * may another message be queued for a peer? only with few enough
     * outstanding and when the peer was heard from recently.
     */
    fun mayQueue(outstanding: Int, sinceHeardMs: Long): Boolean =
        outstanding < OUTSTANDING_MAX && sinceHeardMs < PEER_QUIET_MS
}
