package com.talnezo.app.mesh

import org.json.JSONArray
import org.json.JSONObject

/**
 * The role this device plays in the mesh, read in one place: how packets
 * are routed, which duties run, whether it is a gateway, and what the
 * peer list shows.
 */
data class MeshHold(
    /** Runs the relay service without a card of its own: no user on this device. */
    val bare: Boolean,
    /** Relaying is forced on. */
    val relayer: Boolean,
    /** Runs the relay service. */
    val station: Boolean,
) {
    /** Has a user of its own on this device. */
    val people: Boolean get() = !bare

    /**
     * What an incoming packet becomes: kept when it is for this device's
     * user, relayed when relaying is on, dropped otherwise. */
    fun route(toMe: Boolean, relayOn: Boolean): String = when {
        // A bare device never keeps a packet, even one addressed to it. It relays or drops.
        people && toMe -> "mine"
        // A forced relayer relays whatever relayOn says.
        relayer || relayOn -> "relay"
        else -> "drop"
    }

    /** Low-power mode only applies to a device with a user. */
    fun lowPower(online: Boolean, disaster: Boolean): Boolean =
        people && NearbyPlan.lowPower(online, disaster)

    /** Which jobs this device runs. User jobs only run with a user;
     * upload also needs to be online. */
    fun duties(online: Boolean): Duties {
        // tellState is the one duty a bare device still runs.
        return Duties(
            boost = people,
            peerTime = people,
            discovery = people,
            upload = people && online,
            tellState = true,
        )
    }

    /** A station is a gateway whenever it is online; any other device follows NearbyPlan. */
    fun gateway(online: Boolean, disaster: Boolean, relay: Boolean): Boolean =
        if (station) online else NearbyPlan.gateway(disaster, online, relay)

    /** How a send is reported, in one word. "sent" only when a device with a user
     * reached someone; otherwise it waits. */
    fun sentWord(sentTo: Int): String =
        if (people && sentTo > 0) "sent" else "queued"

    /** Stopping keeps Nearby running only on a station that also has a user. */
    fun stopKeepsNearby(): Boolean = station && people

    // ── Who the mesh sees nearby ──

    /** A known peer: its card, when it was last seen, whether we met, and the link it is on. */
    data class Peer(val card: JSONObject, val seen: Long, val met: Boolean, val link: String)

    /** A station heard on one link. */
    data class Station(val ep: String, val name: String, val link: String)

    /**
     * The peer list: known peers except this device, newest first (only
     * on a device with a user), then one entry per station endpoint.
     */
    fun peers(me: String, known: List<Peer>, stations: List<Station>): JSONArray {
        val out = JSONArray()
        /**
         * Peers are listed only with a user. Stations are listed on every device.
         */
        if (people) {
            known.filter { it.card.optString("id") != me }
                .sortedByDescending { it.seen }
                .forEach {
                    // Parsed from text into a new object, so the extra fields never land in the
                    // caller's card.
                    out.put(JSONObject(it.card.toString())
                        .put("seen", it.seen)
                        .put("inRange", it.link.isNotEmpty())
                        .put("met", it.met)
                        .put("link", it.link))
                }
        }
        // One entry per endpoint; "both" when it was heard over more than one link.
        val byEp = stations.groupBy { it.ep }
        /**
         * groupBy never yields an empty group, so first() always has a link. The name is the first
         * non-empty one.
         */
        byEp.forEach { (ep, rows) ->
            out.put(JSONObject()
                .put("id", "station:$ep")
                .put("station", true)
                .put("name", rows.firstOrNull { it.name.isNotEmpty() }?.name ?: "")
                .put("inRange", true)
                .put("link", rows.map { it.link }.toSet().let { if (it.size > 1) "both" else it.first() }))
        }
        return out
    }

    /**
     * Bare means the relay service runs with no card of its own.
     */
    companion object {
        /** The role as the station plan sets it. */
        fun of(p: StationPlan): MeshHold =
            MeshHold(bare = p.relayService && !p.ownCard,
                relayer = p.relayForced,
                station = p.relayService)

        /** A plain phone: user, no forced relay, no station. */
        fun phone(): MeshHold = MeshHold(false, false, false)
    }

    data class Duties(
        val boost: Boolean,
        val peerTime: Boolean,
        val discovery: Boolean,
        val upload: Boolean,
        val tellState: Boolean,
    )
}
