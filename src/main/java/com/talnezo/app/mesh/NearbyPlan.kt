package com.talnezo.app.mesh

import com.talnezo.app.Brand
import org.json.JSONArray
import org.json.JSONObject

/**
 * NearbyPlan — pure decision logic for the nearby ("looking for people") layer.
 */
object NearbyPlan {

    // The four nearby switches. Every one is on by default except `always`.
    val FOUR = listOf("on", "relay", "find", "always")

    fun default_(k: String): Boolean = k != "always"

    // ``perms`` = runtime permissions, ``card`` = has exported identity.
    // ``why`` reflects the actual runtime state (after the card and permission gates),
    // so the UI does not claim "Nearby on" while nothing can start.
    fun why(on: Boolean, card: Boolean, perms: Boolean, online: Boolean, always: Boolean,
            disaster: Boolean, boost: Boolean, bgNoPeerMs: Long = 0L, chirp: Boolean = false): String {
        // Any gate off gives "", even in disaster mode, so no status is shown for a layer that
        // cannot start.
        if (!(on && card && perms)) return ""
        if (disaster) return "disaster"
        if (!online) return "offline"
        if (boost) return "boost"
        // Always on: kept up online too, idle or not.
        if (always) return "always"
        // Background idle: no peer for a long stretch and not just looking → nothing to report.
        if (!chirp && bgNoPeerMs >= IDLE_MS) return ""
        return "nearby"
    }

    // How long without nearby peers before a background scan counts as idle (10 min).
    const val IDLE_MS = 10L * 60_000
    // How long a boost lasts after it starts (10 min).
    const val BOOST_MS = 10L * 60_000

    // Why nearby is not running. ``station`` = this phone runs as the relay station.
    fun offWhy(on: Boolean, card: Boolean, perms: Boolean, station: Boolean): String =
        when {
            // Station takes precedence, so it is reported even when the switch is also off.
            station -> "relay station"
            !on -> "switch off"
            !card -> "no id card"
            !perms -> "nearby permissions missing"
            else -> "idle"
        }

    // Status title for a ``why`` value.
    fun title(why: String): String = when (why) {
        "always" -> "Nearby on · people with no internet can reach you"
        "nearby" -> Brand.t("Quillo is looking for people nearby")
        "boost" -> "Reaching people nearby who have no internet"
        "disaster" -> "Disaster mode · nearby on"
        else -> Brand.t("Quillo is reaching nearby phones")
    }

    // Nearby find only runs for a 43-char base64url channel, so a normal text search
    // is not taken as a channel. Returns the relay path on a match, or null.
    fun findPath(chirp: Boolean, q: String): String? =
        if (chirp && Regex("^[A-Za-z0-9_-]{43}$").matches(q)) "/api/relay/find?q=$q" else null

    // Gateway response → the guest credential if it is for our gid, or null (ignore).
    fun guestBack(body: JSONObject?, myGid: String, now: Long): JSONObject? {
        // Without a gid of our own, no response can be claimed.
        if (body == null || myGid.isEmpty()) return null
        if (body.optString("gid") != myGid) return null          // another guest's response
        val code = body.optString("code")
        val account = body.optString("account")
        // The code must be six characters from lowercase letters without l and o, and digits 2–9.
        if (!Regex("^[a-km-np-z2-9]{6}$").matches(code)) return null  // six-char code shape
        // An oversized account is rejected, while the username below is only cut to 20 characters.
        if (account.isEmpty() || account.length > 64) return null
        return JSONObject().put("gid", myGid).put("account", account)
            .put("username", body.optString("username").take(20))
            .put("code", code).put("at", now)
    }

    // Guest activation frame, valid for one day, carrying the card's keys and the caller's proof.
    fun guestUp(card: JSONObject, id: String, now: Long, proof: String): JSONObject {
        // The frame starts at hop 0 with an empty recipient list, and `exp` is exactly one day
        // after `now`.
        return JSONObject().put("t", "st").put("st", "guestup")
            .put("id", id).put("from", card).put("to", JSONArray()).put("hops", 0).put("fwd", 1)
            .put("exp", now + 86_400_000L).put("at", now)
            .put("key_id", card.optString("key_id")).put("sign_key", card.optString("sign_key"))
            .put("proof", proof)
    }

    // Delay before asking the gateway again, shortened by half the last call's duration.
    fun gatewayAgainMs(again: Long, afterWake: Boolean, callMs: Long = 0): Long =
        if (again > 0) (again - callMs.coerceIn(0, 4000) / 2).coerceIn(300, 15_000)
        else if (afterWake) 11_000 else 0

    // Disaster mode: turn all four switches on and return the previous state as well;
    // disasterOff restores that map.
    fun disasterOn(now: Map<String, Boolean>): Pair<Map<String, Boolean>, Map<String, Boolean>> {
        // Missing keys take their defaults, so restoring later puts `always` back to off if it was
        // never set.
        val prev = FOUR.associateWith { now[it] ?: default_(it) }
        val next = FOUR.associateWith { true }
        return next to prev
    }
    /**
     * A null map restores every switch to its default.
     */
    fun disasterOff(before: Map<String, Boolean>?): Map<String, Boolean> =
        FOUR.associateWith { before?.get(it) ?: default_(it) }

    // What to do with a status frame that matches nothing: a reply is received,
    // delivery/seen receipts go up when online, anything else is dropped.
    fun unmatchedSt(st: String, online: Boolean): String =
        if (st == "reply") "receive" else if (st in setOf("delivered", "seen", "gotit") && online) "up" else ""

    /**
     * Only a 22-char base64url conv is kept. Anything else gives "".
     */
    fun groupConv(group: Boolean, conv: String): String =
        if (group && Regex("^[A-Za-z0-9_-]{22}$").matches(conv)) conv else ""

    /**
     * Tags are sorted so the same set in any order gives the same key. For example, [b, a] gives
     * "|a,b".
     */
    fun groupKey(group: Boolean, tags: Collection<String>): String =
        if (group && tags.isNotEmpty()) "|${tags.sorted().joinToString(",")}" else ""

    // The allow state for a guest gid: exact match first, then case-insensitive.
    fun guestState(gid: String, allow: List<Pair<String, String>>): String {
        if (gid.isEmpty()) return ""
        // The exact match wins. Otherwise the first case-insensitive match in list order is used.
        val exact = allow.firstOrNull { it.first == gid }
            ?: allow.firstOrNull { it.first.lowercase() == gid.lowercase() }
        return exact?.second ?: ""
    }

    /**
     * A guest is held unless allowed or never_urgent, or unless we paged them.
     */
    fun heldFor(state: String, pagedThem: Boolean): Boolean =
        state != "allowed" && state != "never_urgent" && !pagedThem

    // Advertising retry delay in seconds by attempt number.
    fun advRetryS(n: Int): Long = when {
        // Zero and negative attempt numbers also get 5 s.
        n <= 1 -> 5L
        n == 2 -> 15L
        n == 3 -> 30L
        else -> 60L
    }

    /**
     * For example, lastBoostAt 1 000 gives 601 000. The result is 0 when nobody is waiting or no
     * boost ever started.
     */
    fun boostUntil(lastBoostAt: Long, waiting: Int): Long =
        if (waiting > 0 && lastBoostAt > 0) lastBoostAt + BOOST_MS else 0

    // This phone acts as a gateway only when online and one of the modes asks for it.
    fun gateway(disaster: Boolean, online: Boolean, relay: Boolean = false, guestSelf: Boolean = false): Boolean =
        (disaster || relay || guestSelf) && online

    // Gateway down debounce: shorter if a gateway was seen within the last 10 min.
    fun gatewayDownMs(lastHad: Long, now: Long): Long =
        if (lastHad > 0 && now - lastHad < 600_000) 60_000 else 180_000

    // Passing on only applies to a group with more than one tag.
    fun groupPassOn(chirp: Boolean, group: Boolean, tags: Int): Boolean =
        chirp && group && tags > 1

    fun lowPower(online: Boolean, disaster: Boolean): Boolean =
        online && !disaster

    fun nearbyOnly(chirp: Boolean, local: Boolean): Boolean = chirp && local

    fun ownUpAsStation(stationOn: Boolean): Boolean = stationOn

    /**
     * Own frames go up only when online, and never as station, as guest, or for frames from a
     * guest or from srv.
     */
    fun upOwn(online: Boolean, station: Boolean, guest: Boolean, fromGuest: Boolean, srv: Boolean): Boolean =
        online && !station && !guest && !fromGuest && !srv

    // Wi-Fi mediums are offered whenever Wi-Fi is on; ``aware`` does not change it.
    fun wifiMediums(wifiOn: Boolean, aware: Boolean): Boolean =
        wifiOn
}
