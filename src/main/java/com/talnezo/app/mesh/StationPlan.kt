package com.talnezo.app.mesh

/**
 * What a relay station runs, from its switch and mode: the relay service, whether its owner's own
 * card (and pages) take part, whether relaying is forced on, and whether its own pages go up.
 * A phone that is no station runs none of it and uploads its own pages.
 */
data class StationPlan(
    val relayService: Boolean,
    val ownCard: Boolean,
    val relayForced: Boolean,
    val uploadOwn: Boolean,
) {
    companion object {
        /** "mine": the station also carries its owner's card and pages; anything else relays only. */
        fun mode(m: String?): String = if (m == "mine") "mine" else "relay"

        fun of(stationOn: Boolean, mode: String, ownCard: Boolean, online: Boolean): StationPlan =
            if (!stationOn) StationPlan(relayService = false, ownCard = ownCard, relayForced = false, uploadOwn = ownCard)
            else {
                val mine = ownCard && mode(mode) == "mine"
                StationPlan(relayService = true, ownCard = mine, relayForced = true, uploadOwn = mine && online)
            }
    }
}
