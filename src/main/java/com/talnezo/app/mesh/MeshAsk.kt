package com.talnezo.app.mesh

import kotlin.math.max

/**
 * Rules for when and how long to ask peers, and for the names they advertise.
 */
object MeshAsk {
    private val FIRST_S = longArrayOf(1, 2, 3, 5, 8)

    /** Seconds to wait before the nth attempt (1-based). */
    fun waitS(n: Int): Long {
        val steps = FIRST_S
        // n of 0 or less reads the first step. For example, waitS(4)=5, waitS(6) through
        // waitS(18)=10, and waitS(19)=30.
        return if (n <= steps.size) steps[max(n, 1) - 1] else {
            if (n <= 18) 10 else 30
        }
    }

    /**
     * Cut-off in milliseconds for an outstanding ask, or null when not on the lower side. It grows
     * with the fail count and is longest after three cuts in a row.
     */
    fun cutMs(
        lower: Boolean,
        fails: Int,
        cutsInRow: Int = 0,
    ): Long? =
        when {
            !lower -> null
            // This is checked before fails, so three cuts in a row give 30 s whatever the fail
            // count.
            cutsInRow >= 3 -> LONG_CUT_MS
            fails <= 0 -> 6_000
            fails == 1 -> 10_000
            else -> 15_000
        }

    /** Cut-off used after three cuts in a row. */
    const val LONG_CUT_MS = 30_000L

    /** Marker appended to an advertised name when quiet. */
    const val QUIET = "!"

    /** [name] without the quiet marker. */
    fun base(name: String): String = name.removeSuffix(QUIET)

    /** Advertised name, with the quiet marker appended when [quiet]. */
    fun advName(
        base: String,
        quiet: Boolean,
    ): String = if (quiet) "$base$QUIET" else base

    /**
     * Whether to ask a peer: always when this side is quiet, only after six fails toward a quiet
     * peer, and otherwise by [asks] with [lower] and [fails].
     */
    fun asks(
        lower: Boolean,
        fails: Int,
        meQuiet: Boolean,
        peerQuiet: Boolean,
    ): Boolean {
        if (meQuiet) return true
        // A quiet peer overrides lower, so even the lower side waits for six fails.
        if (peerQuiet) return fails >= 6
        return asks(lower, fails)
    }

    /**
     * The lower side always asks; the other side asks only after a fail.
     */
    fun asks(
        lower: Boolean,
        fails: Int,
    ): Boolean = lower || fails >= 1

    /** Ids other than [eid] that were found under [name]. */
    fun staleIds(
        found: Map<String, String>,
        eid: String,
        name: String,
    ): List<String> = found.filterKeys { it != eid }.filterValues { it == name }.keys.toList()

    /** Separator between the person and device parts of a name. */
    const val DEV = "."

    /** The person part of a name, before the device separator. */
    fun person(name: String): String = base(name).substringBefore(DEV)

    /** The person's name with the first six characters of the device appended. */
    fun devName(
        person: String,
        dev: String,
    ): String = if (dev.isEmpty()) person else "$person$DEV${dev.take(6)}"

    /** True when a name carries the quiet marker. */
    fun isQuiet(name: String): Boolean = name.endsWith(QUIET)
}
