/*
 * Turns a chosen route and the current link state into short route, reason and status strings;
 * awareLine yields the same words that whyNot tests aware against, and pick passes auto through
 * unless a fixed choice is set.
 */
package com.talnezo.app.chirp

object ChirpRoute {
    val CHOICES = setOf("auto", "direct", "nearby", "net")
    fun choice(kind: String, route: String) = if (kind == "person" && route in CHOICES) route else "auto"
    /**
     * For "direct" every hop must be 0 and for "nearby" every hop must be known, so hops [0, null]
     * give "none" for both, and an empty list also gives "none".
     */
    fun pick(choice: String, auto: String, hops: List<Int?>, online: Boolean, account: Boolean, guest: Boolean) = when (choice) {
        "direct" -> if (hops.isEmpty()) "none" else if (hops.all { it == 0 }) "near" else "none"
        "nearby" -> if (hops.isEmpty() || hops.any { it == null }) "none" else "near"
        "net" -> if (online && account && !guest) "net" else "none"
        else -> auto
    }
    /**
     * Blocked wins first; the aware reasons apply only when choice isn't "net", and an empty or
     * unknown aware falls to "out of range".
     */
    fun whyNot(choice: String, blocked: Boolean, aware: String) = when {
        blocked -> "blocked"
        choice != "net" && aware == "wifi" -> "needs wifi on"
        choice != "net" && aware == "none" -> "no wifi aware"
        choice != "net" && aware == "stuck" -> "restart this phone"
        choice != "net" && aware == "off" -> "nearby is off"
        choice != "net" && aware == "healing" -> "nearby is restarting itself"
        else -> "out of range"
    }
    /**
     * Checks run in order, so nearbyOn false gives "off" even when unsupported; "" means nothing
     * is wrong.
     */
    fun awareLine(supported: Boolean, available: Boolean, stuck: Boolean = false, healing: Boolean = false, nearbyOn: Boolean = true) = when {
        !nearbyOn -> "off"
        !supported -> "none"
        !available -> "wifi"
        stuck -> "stuck"
        healing -> "healing"
        else -> ""
    }
    fun fallback(choice: String) = choice == "auto"
    fun directOnly(choice: String) = choice == "direct"
    // True when anyone with a non-empty id other than me is here.
    fun joinedAtHello(here: Collection<String>, me: String) = here.any { it.isNotEmpty() && it != me }
}
