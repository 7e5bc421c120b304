package com.talnezo.app.mesh

import android.net.wifi.aware.WifiAwareNetworkSpecifier
import org.json.JSONObject

/**
 * Pure rules behind the Wi‑Fi Aware link: timing, pairing turns and the
 * bring-up decisions, kept apart from the service.
 */
object MeshAwareLink {

    /** Down this long makes a reset due, just like RESET_TRIES failures. */
    const val RESET_DOWN_MS = 15_000L
    /** Minimum gap since our own last reset and since another phone's. */
    const val RESET_GAP_MS = 30_000L
    /** At most this many resets in an hour. */
    const val RESET_PER_HOUR = 10
    /** Rediscovery interval while lost for less than REDISCOVER_FAST_FOR_MS. */
    const val REDISCOVER_MS = 30_000L
    /** Rediscovery interval once we have been looking a while. */
    const val REDISCOVER_SLOW_MS = 120_000L
    /** Switch to the slower rediscovery interval after this long. */
    const val REDISCOVER_FAST_FOR_MS = 10L * 60_000L
    /** No receive for this long and the link gets a ping. */
    const val SILENT_MS = 12_000L
    /** Grace for a reply after we ping. */
    const val PING_WAIT_MS = 3_000L
    /** Keep-alive cadence. */
    const val KA_MS = 5_000L
    const val OUT_AGE_MS = 8_000L
    /** Idle time before a link makes room for a pagerr. */
    const val IDLE_CUT_MS = 10_000L
    const val STUCK_MS = 30_000L
    /** While setting up, a repeated request inside this window is answered again. */
    const val SETUP_MS = 25_000L
    const val SETUP_TRIES = 3
    /** Failed attempts that make a reset due. */
    const val RESET_TRIES = 2
    const val LOST_MS = 15_000L
    /** Time since work after which a link that carries nothing closes. */
    const val PAGE_IDLE_MS = 30_000L
    /** How long a reason for wanting a link stays fresh. */
    const val WANT_MS = 30_000L
    /** Time since the last talk after which a link that carries nothing closes. */
    const val WARM_MS = 10L * 60_000L
    /** Hand-offs in flight at once. */
    const val IN_FLIGHT = 2
    /** Overall cap on hand-offs in flight. */
    const val IN_FLIGHT_ALL = 8
    const val IN_FLIGHT_PEER = 2
    /** Fast failures in a row that mean the refusals are stuck. */
    const val FAST_FAILS = 5
    /** Under this a failure counts as fast. */
    const val FAST_FAIL_MS = 300L
    /** An attach request older than this may be sent again. */
    const val ATTACH_WAIT_MS = 15_000L
    /** A dropped link still counts as held for this long while discovered. */
    const val BT_HOLD_MS = 10_000L
    /** A link used within this long is busy. */
    const val BUSY_MS = 120_000L
    const val BUSY_RETRY_MS = 60_000L
    /** The chirp holds off for this long while relinking. */
    const val CHIRP_HOLD_MS = 5_000L
    const val CHIRP_LIVE_MS = 3_000L
    const val OPEN_PATH = true
    const val UDP_MAX = 1400
    /** Retries wait 0s, then 1s, 2s, 4s, and 5s. */
    private val WAITS = longArrayOf(0, 1_000, 2_000, 4_000, 5_000)
    /**
     * Out-of-range counts are clamped, so a negative n waits 0 and any n of 4 or more waits 5s;
     * waitMs(7) is 5000.
     */
    fun waitMs(n: Int): Long = WAITS[n.coerceIn(0, WAITS.size - 1)]

    /** The link is held while up, or while it is relinking after a drop. */
    fun btHeld(up: Boolean, discovered: Boolean, dropAt: Long, now: Long): Boolean =
        up || relinking(up, discovered, dropAt, now)

    /** The refusal is the phone's Location switch. Matched on the reason. */
    fun locationRefusal(why: String?): Boolean = why?.contains("Location", ignoreCase = true) == true

    /** A newcomer's request on a full phone is swapped in only for an idle link when we have something. */
    fun newcomer(free: Int, up: Int, idle: Int, hasSomething: Boolean): String =
        when {
            // With a free slot, or with no link up to swap out, the newcomer goes ahead.
            free != 0 || up == 0 -> "go"
            // Swapping needs both an idle link to drop and something to carry; otherwise the
            // newcomer hears busy.
            idle > 0 && hasSomething -> "swap"
            else -> "busy"
        }

    /** The keep-alive step. "down" means the ping went unanswered. */
    fun quiet(now: Long, rx: Long, pingAt: Long): String = when {
        // A ping is outstanding until something arrives at or after pingAt, with PING_WAIT_MS of
        // grace.
        pingAt > 0 && rx < pingAt -> if (now - pingAt >= PING_WAIT_MS) "down" else "wait"
        // With no ping outstanding, 12s since the last receive earns one.
        silent(now, rx) -> "ping"
        else -> "ok"
    }

    /** Reset only when the link keeps failing while discovered, nothing is up or forming, and the rate budget allows it. */
    fun resetDue(
        failed: Int, downMs: Long, discovered: Boolean, chirpLive: Boolean,
        sinceResetMs: Long, resetsThisHour: Int,
        linksUp: Int = 0, making: Boolean = false, resetBefore: Boolean = false,
        pagerr: Boolean = true,
        sinceOtherResetMs: Long = Long.MAX_VALUE
    ): Boolean {
        // Either condition makes a reset due: 2 failures, or 15s down with no failures.
        if (failed < RESET_TRIES && downMs < RESET_DOWN_MS) return false
        // Each guard vetoes on its own: the peer must be discovered, no chirp live, 30s since our
        // last reset and under 10 resets this hour.
        if (!discovered || chirpLive || sinceResetMs < RESET_GAP_MS || resetsThisHour >= RESET_PER_HOUR) return false
        // A link up or forming, or resetBefore, always blocks the reset.
        if (linksUp != 0 || making || resetBefore) return false
        if (!pagerr) return false
        // The default of Long.MAX_VALUE means no other phone's reset is known, so this check
        // passes.
        if (sinceOtherResetMs < RESET_GAP_MS) return false
        return true
    }

    /** The room step. "cut" frees the room, "wait" holds it until the link is idle. Nothing means act alone. */
    fun roomStep(onePath: Boolean, paddHolds: Boolean, idleOk: Boolean): String = when {
        // The empty string means act alone; only one path with padd holding the room yields cut or
        // wait.
        !onePath || !paddHolds -> ""
        idleOk -> "cut"
        else -> "wait"
    }

    /** A dead link is not retried too fast: after BACKOFF_AFTER failures the wait climbs from 15s to 2 minutes. */
    fun backoffMs(failed: Int): Long = when {
        // Failures 0 to 2 wait nothing; 3 waits 15s, 4 waits 30s, 5 waits 60s, and 6 or more stay
        // at 120s.
        failed < BACKOFF_AFTER -> 0L
        else -> BACKOFF[minOf(failed - BACKOFF_AFTER, BACKOFF.size - 1)]
    }

    const val BACKOFF_AFTER = 3
    private val BACKOFF = longArrayOf(15_000, 30_000, 60_000, 120_000)

    /** Why we want a link right now: a fresh reason, owed pages, or nothing. */
    fun wantWhy(chirp: Boolean, why: String, sinceWantMs: Long, pagesOwed: Boolean): String = when {
        // A non-empty reason under 30s old wins over owed pages; an older one is ignored.
        why.isNotEmpty() && sinceWantMs < WANT_MS -> why
        // Owed pages count only when chirp is off.
        !chirp && pagesOwed -> "page"
        else -> ""
    }

    /** The waiting peer with the latest time is set up next, unless a setup is already being made. */
    fun nextSetup(making: Boolean, waiting: Map<String, Long>): String? =
        if (making) null else waiting.maxByOrNull { it.value }?.key

    /** A link that carries nothing gives way to a new reason other than pages. */
    fun yieldsTo(carryingLine: Boolean, newWhy: String): Boolean =
        !carryingLine && newWhy.isNotEmpty() && newWhy != "page"

    fun udpType(t: String): Boolean = t == "chirp" || t == "chirp-ack"

    fun udpAlso(t: String): Boolean = t == "chirp-floor"

    /** The UDP port a short "aw-udp" message announces, or null. */
    fun udpPort(b: ByteArray): Int? {
        // Anything over 64 bytes is rejected before decoding, so only short messages reach the
        // JSON parser.
        if (b.size > 64) return null
        val s = String(b, Charsets.UTF_8)
        // The tag is matched anywhere in the text as a cheap filter before parsing.
        if (!s.contains("\"aw-udp\"")) return null
        try {
            // A missing port reads as 0 and fails the range check; a parse error falls through to
            // null.
            val port = JSONObject(s).optInt("port", 0)
            if (port in 1 until 65536) return port
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * An empty sender never matches, even against an empty link address.
     */
    fun udpFrom(from: String, linkIp: String): Boolean = from.isNotEmpty() && from == linkIp

    fun spec(b: WifiAwareNetworkSpecifier.Builder, pass: String, port: Int): WifiAwareNetworkSpecifier.Builder {
        val builder: WifiAwareNetworkSpecifier.Builder = b.setPskPassphrase(pass)
        // A port of 0 or less leaves the builder's port unset.
        if (port > 0) builder.setPort(port)
        return builder
    }

    /** What to do after a failed setup: retry while carrying, reset once after the first, give up after SETUP_TRIES. */
    fun afterFail(attempts: Int, resetOk: Boolean, carrying: Boolean): String = when {
        // While carrying, a failure is always retried whatever the attempt count.
        carrying -> "retry"
        // 3 matches SETUP_TRIES.
        attempts >= 3 -> "give up"
        // The reset comes only after exactly the first failure; the second failure retries.
        attempts == 1 && resetOk -> "reset"
        else -> "retry"
    }

    /** The message a phone asks for pages with. */
    fun pageWantMsg(myName: String): String = "pw|$myName"

    /** Whose turn it is to ask; without a set turn the lower side asks. */
    fun iAsk(lower: Boolean, turn: String): Boolean = when (turn) {
        "me" -> true
        "them" -> false
        else -> lower
    }

    /** Who holds the turn after a failure. */
    fun turnAfterFail(lower: Boolean): String = if (lower) "them" else ""

    /** Who holds the turn after a page want arrives. */
    fun turnOnPw(lower: Boolean): String = if (lower) "" else "me"

    /**
     * "pw|a" gives "a" and "pw|a|b" also gives "a"; another tag or an empty name gives null.
     */
    fun pageWantFrom(text: String): String? =
        text.split('|').takeIf { it.size >= 2 && it[0] == "pw" && it[1].isNotEmpty() }?.get(1)

    /** The lower side asks at once, so does the side whose ask is newer; otherwise ask once both have been quiet long enough. */
    fun askNow(lower: Boolean, mineAt: Long, theirsAt: Long, now: Long, askSelfMs: Long): Boolean =
        when {
            lower -> true
            // The mineAt > 0 check keeps an unset time from counting as newer.
            mineAt > 0 && mineAt > theirsAt -> true
            else -> now - maxOf(mineAt, theirsAt) >= askSelfMs
        }

    /**
     * A pending attach is sent again once 15s old, and never once attached.
     */
    fun attachNow(attaching: Boolean, askedMs: Long, attached: Boolean): Boolean =
        (!attaching || askedMs >= ATTACH_WAIT_MS) && !attached

    /** Fewer than IN_FLIGHT recent hand-offs overall. */
    fun mayHand(waitAges: Collection<Long>): Boolean = waitAges.count { it < 15_000L } < IN_FLIGHT

    /** Fewer than IN_FLIGHT_PEER recent hand-offs to this peer and IN_FLIGHT_ALL overall. */
    fun mayHandPeer(peerAges: Collection<Long>, allAges: Collection<Long>): Boolean =
        peerAges.count { it < 15_000L } < IN_FLIGHT_PEER && allAges.count { it < 15_000L } < IN_FLIGHT_ALL

    /** Wait for Wi-Fi, then suggest the internet path when it can work, else refuse. */
    fun wifiWait(
        up: Boolean, waitedMs: Long, choice: String,
        online: Boolean, account: Boolean, otherOnline: Boolean, guest: Boolean
    ): String = when {
        up -> "go"
        waitedMs < WIFI_WAIT_MS -> "wait"
        // The internet path needs the auto choice, an account, both sides online and no guest;
        // otherwise the answer after 20s is bonk.
        choice == "auto" && online && account && otherOnline && !guest -> "net"
        else -> "bonk"
    }

    const val WIFI_WAIT_MS = 20_000L

    fun askOnFind(chirp: Boolean, wanted: Boolean): Boolean = !chirp || wanted

    fun askPageNow(lower: Boolean): Boolean = lower

    /**
     * A usedAt of 0 means never used, so only an open line makes it busy.
     */
    fun busy(lineOpen: Boolean, usedAt: Long, now: Long): Boolean =
        lineOpen || (usedAt > 0 && now - usedAt < BUSY_MS)

    fun chirpHolds(relinking: Boolean, waitedMs: Long): Boolean = relinking && waitedMs < CHIRP_HOLD_MS

    fun giveWay(pagerr: Boolean, otherPagerr: Boolean, samePhone: Boolean): Boolean =
        pagerr && !otherPagerr && samePhone

    /**
     * 30s matches PAGE_IDLE_MS; a carrying link never closes here.
     */
    fun idleClose(sinceWorkMs: Long, carrying: Boolean): Boolean = !carrying && sinceWorkMs >= PAGE_IDLE_MS

    /**
     * The limit is strict, so idleMs equal to limitMs does not cut.
     */
    fun idleCut(aware: Boolean, discovered: Boolean, idleMs: Long, limitMs: Long): Boolean =
        idleMs > limitMs && (!aware || !discovered)

    fun keepAlive(now: Long, tx: Long): Boolean = now - tx >= KA_MS

    /** A pagerr uses its link port when it has one, else the message port. */
    fun linkPort(pagerr: Boolean, linkPort: Int, msgPort: Int): Int =
        if (pagerr && linkPort > 0) linkPort else msgPort

    fun ownSession(gen: Int, current: Int, attached: Boolean): Boolean = gen == current && !attached

    fun paddAskWaits(pagerr: Boolean, pagerrUnlinked: Boolean): Boolean =
        !pagerr && pagerrUnlinked

    fun paddWaits(pagerr: Boolean, pagerrMaking: Boolean): Boolean =
        !pagerr && pagerrMaking

    /**
     * Both waits are STUCK_MS.
     */
    fun sendStuck(oldestWaitMs: Long, sinceAnswerMs: Long): Boolean =
        oldestWaitMs >= STUCK_MS && sinceAnswerMs >= STUCK_MS

    fun reAnswer(settingUp: Boolean, sinceMs: Long): Boolean = settingUp && sinceMs < SETUP_MS

    /** Rediscover only with no links up and nothing forming, slower once lost a while. */
    fun rediscover(lostForMs: Long, sinceLastMs: Long, linksUp: Int, making: Boolean): Boolean =
        linksUp == 0 && !making &&
            sinceLastMs >= (if (lostForMs < REDISCOVER_FAST_FOR_MS) REDISCOVER_MS else REDISCOVER_SLOW_MS)

    fun rediscoverFor(chirp: Boolean, lostIsPagerr: Boolean, pagerrTrying: Boolean): Boolean =
        !chirp || (lostIsPagerr && !pagerrTrying)

    fun refuseBusy(chirp: Boolean, toldBusy: Boolean, theyAsk: Boolean): Boolean =
        toldBusy && (!chirp || !theyAsk)

    fun refusedStuck(fastFails: Int): Boolean = fastFails >= FAST_FAILS

    /**
     * A dropAt of 0 means no drop was recorded, so the link is not relinking.
     */
    fun relinking(up: Boolean, discovered: Boolean, dropAt: Long, now: Long): Boolean =
        !up && discovered && dropAt > 0 && now - dropAt < BT_HOLD_MS

    fun retryOnFront(refused: Boolean): Boolean = refused

    fun roomForPagerr(pagerrNeeds: Boolean, otherPagerr: Boolean, idleMs: Long): Boolean =
        pagerrNeeds && !otherPagerr && idleMs >= IDLE_CUT_MS

    /** Subscribe/publish type flags; the location flag only on API 29 and later. */
    fun serviceType(sdk: Int, located: Boolean): Int = (if (sdk >= 29 && located) 8 else 0) or 0x10

    fun silent(now: Long, rx: Long): Boolean = now - rx >= SILENT_MS

    /**
     * With chirp on and SDK 31 or later, the peer always counts as seen.
     */
    fun stillSeen(chirp: Boolean, sdk: Int, sinceSeenMs: Long, seenMs: Long): Boolean =
        (chirp && sdk >= 31) || sinceSeenMs < seenMs

    /** Still wanted unless we gave up and nothing fresh came after. */
    fun wanted(wants: Boolean, gaveUpAt: Long, freshAt: Long): Boolean =
        wants && (gaveUpAt == 0L || freshAt > gaveUpAt)

    fun warmClose(sinceTalkMs: Long, carrying: Boolean): Boolean = !carrying && sinceTalkMs >= WARM_MS
}
