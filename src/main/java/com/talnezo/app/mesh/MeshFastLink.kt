package com.talnezo.app.mesh

/**
 * Decisions around upgrading a link to a faster path and keeping track of
 * the paths in use.
 */
object MeshFastLink {
    const val ASK_ANYWAY_MS = 10_000L
    const val FALLBACK_MS = 3_000L
    const val SLOT_WINDOW_MS = 30_000L

    /** Upgrade only with Wi-Fi on and not switched off; when we are aware
     *  ourselves, only if the peer is known not to be. */
    fun upgrade(wifiOn: Boolean, meAware: Boolean, peerAware: Boolean?, off: Boolean): Boolean =
        wifiOn && !off && (!meAware || peerAware == false)

    /** An upgrade is disruptive when neither side is on the net. */
    fun disruptive(upgrade: Boolean, meOnNet: Boolean, peerOnNet: Boolean?): Boolean =
        upgrade && !meOnNet && peerOnNet == false

    /** The medium a link runs on, from its quality value: 1 and 2 are
     *  Bluetooth, 3 is Wi-Fi. */
    fun medium(quality: Int): String = when (quality) {
        // 1 and 2 both map to Bluetooth.
        1, 2 -> "bt"
        3 -> "wifi"
        else -> "unknown"
    }

    /** [medium], but an "unknown" reading keeps the medium known [before]. */
    fun medium(quality: Int, before: String): String {
        val m = medium(quality)
        // An empty before means nothing is known yet, so "unknown" is returned.
        return if (m == "unknown" && before.isNotEmpty()) before else m
    }

    /** What to do with the older of two paths: "drop" when it has no device
     *  or the same one as the new path, "wait" while the new device is not
     *  known yet, else "keep". */
    fun older(oldDev: String, newDev: String): String = when {
        // The order of checks matters: two empty devices give "drop", not "wait".
        oldDev.isEmpty() -> "drop"
        newDev.isEmpty() -> "wait"
        else -> if (oldDev == newDev) "drop" else "keep"
    }

    /** A device may be dialed when it is named, not a placeholder ("?…"),
     *  not already in [devs] and was seen within [keepMs]. */
    fun toDevice(devs: List<String>, dev: String, ageMs: Long, keepMs: Long): Boolean =
        dev.isNotEmpty() && !dev.startsWith("?") && dev !in devs && 0L <= ageMs && ageMs < keepMs

    /** Fall back to a chirp on a "near" route that has not joined after
     *  [FALLBACK_MS], only online with an account, as no guest, without an
     *  open channel and only once. */
    fun chirpFallback(
        route: String, joined: Boolean, waitedMs: Long, online: Boolean,
        account: Boolean, guest: Boolean, openChannel: Boolean, tried: Boolean,
    ): Boolean = route == "near" && !joined && waitedMs >= FALLBACK_MS && online &&
        account && !guest && !openChannel && !tried

    /** Ask a found peer anyway once [ASK_ANYWAY_MS] have passed with no link,
     *  none being made and no hello since it was found. */
    fun askAnyway(lower: Boolean, foundAgoMs: Long, linked: Boolean, making: Boolean, hiSinceFound: Boolean): Boolean =
        !lower && !linked && !making && !hiSinceFound && foundAgoMs >= ASK_ANYWAY_MS

    fun awareBusyOff(freePaths: Int, myOpenLinks: Int): Boolean =
        freePaths == 0 || myOpenLinks > 0

    fun ownDevice(loggedBefore: Boolean): Boolean = !loggedBefore

    fun refusedNow(freePaths: Int): Boolean = freePaths == 0

    /**
     * This allows one remake, and only for outgoing links that did not ask for an upgrade.
     */
    fun remake(outgoing: Boolean, askedUpgrade: Boolean, allowedNow: Boolean, remadeBefore: Boolean): Boolean =
        outgoing && !askedUpgrade && allowedNow && !remadeBefore

    /** Within [SLOT_WINDOW_MS] after an upgrade while aware: did the upgrade
     *  take the last free path? */
    fun tookSlot(meAware: Boolean, upgradedAgoMs: Long, freePaths: Int, awareLinks: Int, awareRefused: Boolean): Boolean {
        // Both ends of the window count. A negative age, such as one from before any upgrade,
        // returns false.
        if (meAware && upgradedAgoMs >= 0L && upgradedAgoMs <= SLOT_WINDOW_MS) {
            // && binds tighter than ||, so a refusal alone is enough to return true.
            return awareRefused || freePaths == 0 && awareLinks == 0
        }
        return false
    }

    /** Counts passed-on messages per type. */
    class Passes {
        /**
         * All reads and writes of the map go through the instance lock.
         */
        private val n = HashMap<String, Int>()

        /** Counts one pass of type [t] and returns a log line for it. */
        @Synchronized
        fun add(t: String, id: String, from: String, to: String, via: String): String {
            // A type seen for the first time starts at 0, so its first pass counts as 1.
            n[t] = (n[t] ?: 0) + 1
            // Ids are cut to 8 characters. total() takes the same lock again and already includes
            // this pass.
            return "pass " + t + " " + id.take(8) + " from " + from.take(8) + " to " +
                to.take(8) + " via " + via + " (#" + total() + ")"
        }

        @Synchronized
        fun count(t: String): Int = n[t] ?: 0

        @Synchronized
        fun total(): Int = n.values.sum()
    }
}
