package com.talnezo.app.mesh

/**
 * What one node may send each second, split between listener traffic, control
 * traffic and the beacon round. The limit is one combined ceiling (`cap` in
 * [plan]), not a per-kind one: other traffic eats beacon headroom first, down
 * to the [BEACON_FLOOR] share.
 */
object MeshBudget {
    /** Default send capacity, in messages per second. */
    const val NOTES_PER_S = 6.0

    /** Rate charged for each listener. */
    const val VOICE_PER_S = 2.0

    /** Shortest beacon round; also the round used when there are no peers. */
    const val OWN_MS = 60_000L
    /** Longest beacon round. */
    const val ROUND_MAX_MS = 70_000L
    /**
     * Even when listener and control traffic use up the rest of the cap, the beacon round still
     * gets this share. With a cap of 6 that is 1.5 per second.
     */
    const val BEACON_FLOOR = 0.25 // share of the cap the beacon round always keeps
    const val RELAY_LOW_EVERY = 4 // on low battery, relay only every Nth round
    /**
     * Battery percentage below which relaying is thinned out. Levels 0..19 count as low.
     */
    const val LOW_BATTERY = 20

    data class Person(val id: String, val hops: Int, val at: Long)

    /** Nearest (fewest hops) first, most recent first among equals; returns
     *  the ids of at most [n] people. */
    fun pick(people: List<Person>, n: Int): List<String> =
        people.sortedWith(compareBy<Person> { it.hops }.thenByDescending { it.at })
            .take(n).map { it.id }

    /** Relay in this round? Always when charging or when the battery level is
     *  unknown (negative) or healthy; on low battery only every
     *  [RELAY_LOW_EVERY]th round. */
    fun relaysNow(battery: Int, charging: Boolean, n: Int): Boolean {
        if (charging) return true
        // A negative level means unknown and falls through to relaying. With n = 0, 4 or 8 this is
        // true; with 1 to 3 it is false.
        if (battery in 0..<LOW_BATTERY) return n % RELAY_LOW_EVERY == 0
        return true
    }

    /**
     * One beacon round: its length, how many peers get our own beacon
     * ([ownTo]), how many people are relayed to each peer ([relayed]) and the
     * resulting send rate per second.
     */
    data class Plan(val roundMs: Long, val ownTo: Int, val relayed: Int, val perSecond: Double)

    fun plan(
        peers: Int,
        people: Int,
        listeners: Int = 0,
        /** Rate already taken by control traffic. */
        control: Double = 0.0,
        cap: Double = NOTES_PER_S,
    ): Plan {
        /**
         * With no peers nothing is sent and the round stays at its shortest length.
         */
        if (peers <= 0) return Plan(OWN_MS, 0, 0, 0.0)
        // Listeners take at most 3/4 of the cap.
        val ownShare = minOf(listeners * VOICE_PER_S, cap * .75)
        // What is left goes to the round, but never less than the beacon floor.
        val forwardBudget = maxOf(cap - ownShare - control, cap * BEACON_FLOOR)
        /**
         * Here is a worked example with peers=3, people=10, no listeners or control and a cap of
         * 6. The budget is 6, so the raw round is 500 ms, which is clamped up to 60000.
         */
        val round = (peers / forwardBudget * 1000).toLong().coerceIn(OWN_MS, ROUND_MAX_MS)
        // Sends that fit into one round.
        val slots = forwardBudget * round / 1000.0
        /**
         * In that example slots = 360, so all 3 peers get our own beacon, leaving 357 spare sends.
         */
        val relayed = minOf(peers, slots.toInt())
        val rem = slots - relayed
        // Left-over sends are spread over the peers as relayed people.
        val ongrowing = if (peers == 0) 0
            else minOf(people, (rem / peers).toInt())
        /**
         * In the example each peer gets min(10, 119) = 10 people, so the rate is (3 + 30) * 1000 /
         * 60000 = 0.55, plus the listener and control rates.
         */
        return Plan(round, relayed, ongrowing, (relayed + ongrowing.toLong() * peers) * 1000.0 / round + ownShare + control)
    }
}
