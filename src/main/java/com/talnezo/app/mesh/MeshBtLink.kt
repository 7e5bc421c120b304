package com.talnezo.app.mesh

/**
 * Pure rules and timings behind the Bluetooth link.
 */
object MeshBtLink {

    /** How long one accept is held open. */
    const val ACCEPT_WAIT_MS = 10_000L
    /** No reply this long after a ping means the line is dead. */
    const val PING_WAIT_MS = 10_000L
    /** What to do with an unfinished line: try again, or drop it. */
    enum class Unfinished { AGAIN, DROP }
    /** Quiet this long with unanswered sends earns a ping. */
    const val QUIET_MS = 30_000L
    /** Transfer failures in a row that mean the link is dead. */
    const val FAILS_DEAD = 2
    /** Warm-up stays on this long after the screen event. */
    const val SCREEN_KEEP_MS = 5_000L
    /** Gap between warm-up sends. */
    const val WARM_GIVEUP_MS = 5_000L
    const val WARM_N = -522
    const val WARM_MS = 250L
    /**
     * A screenAt of 0 means no screen event, so warm-up stays off.
     */
    fun warmOn(chirpOn: Boolean, screenAt: Long, now: Long): Boolean =
        chirpOn && screenAt > 0 && now - screenAt < SCREEN_KEEP_MS

    /** A warm-up goes out the first time, or once the last one has cooled off. */
    fun warmSend(now: Long, warmAt: Long): Boolean =
        warmAt == 0L || now - warmAt >= WARM_GIVEUP_MS

    enum class Beat { NONE, PING, DEAD }

    /** Silent through a full ping window is a dead link. */
    fun beat(now: Long, tx: Long, rx: Long, pingAt: Long, found: Boolean): Beat =
        when {
            // An outstanding ping blocks a new one; after 10s with nothing received, the line is
            // dead.
            pingAt > 0 && rx < pingAt ->
                if (now - pingAt >= PING_WAIT_MS) Beat.DEAD else Beat.NONE
            // A ping goes out only when the peer is found, a send came after the last receive, and
            // 30s have passed since that receive.
            found && tx > rx && now - rx >= QUIET_MS -> Beat.PING
            else -> Beat.NONE
        }

    /** Code 8003 counts as connected while the link is held. */
    fun connectedBy(code: Int, held: Boolean): Boolean = code == 0 || (held && code == 8003)

    fun deadCode(code: Int): Boolean = code == 8011 || code == 8005 || code == 8012

    /**
     * Two failures in a row are enough.
     */
    fun transfersDead(failsInRow: Int): Boolean = failsInRow >= FAILS_DEAD

    /** The first check of an unfinished line tries again, later ones drop it. */
    fun unfinished(check: Int): Unfinished = if (check <= 1) Unfinished.AGAIN else Unfinished.DROP

    /** A found name, or the endpoint id marked as unknown. */
    fun adoptName(foundName: String?, eid: String): String = foundName ?: "?$eid"

    /** Other links whose name has the same base as the new one. */
    fun older(links: Map<String, String>, newId: String, newName: String): List<String> {
        val want = MeshAsk.base(newName)
        // The new link's own id is excluded, so it never lists itself.
        return links.filter { (id, n) -> id != newId && MeshAsk.base(n) == want }.keys.toList()
    }

    const val DEAD_HOLD_MS = 5_000L
    /** Adopt a link only if it is not held and did not die within DEAD_HOLD_MS. */
    fun adopts(held: Boolean, deadAgo: Long? = null): Boolean =
        !held && (deadAgo == null || deadAgo >= DEAD_HOLD_MS)

    /** A held link that is not connected comes up by payload, unless it died within DEAD_HOLD_MS. */
    fun upByPayload(held: Boolean, connected: Boolean, deadAgo: Long? = null): Boolean =
        held && !connected && (deadAgo == null || deadAgo >= DEAD_HOLD_MS)
}
