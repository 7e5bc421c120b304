package com.talnezo.app.mesh

/**
 * The route plan, as a pure function: given what is reachable at one moment,
 * the ordered ways a letter can take.
 *
 * No android types in here: a route is a plain (kind,to) pair.
 */
object MeshRoute {

    /** Gates changed, or the single answer is this old, is worth asking again. */
    const val RECHECK_MS = 60_000L

    const val SPREAD_AGAIN_MS = 60_000L

    data class Way(val kind: String, val to: String)

    /** Everything the plan needs to know about one moment. */
    data class Here(
        val near: Boolean,        // a direct route is available
        val nearEp: String,       // its endpoint
        val via: String?,         // a relay we can reach
        val gateways: List<String>,// gateway endpoints, tried when offline
        val online: Boolean,      // the net route is open
        val spread: List<String>, // endpoints to spread to
        val bt: String?,          // a Bluetooth neighbor to page
    )

    /**
     * The ordered routes a letter should take for [choice]: "direct",
     * "nearby", "net", or anything else for the full ladder. [page] allows
     * the Bluetooth route on the ladder. Duplicates are dropped.
     */
    fun ways(choice: String, h: Here, page: Boolean = true): List<Way> {
        val out = ArrayList<Way>()
        val near = if (h.near) Way("direct", h.nearEp) else null
        when (choice) {
            "direct" -> if (near != null) out.add(near)
            // Local only: direct, relay, then spread targets that are not gateways.
            "nearby" -> {
                near?.let { out.add(it) }
                h.via?.let { out.add(Way("relay", it)) }
                // Gateways are left out, so a "nearby" send never reaches the net through one.
                h.spread.filter { it !in h.gateways }.forEach { out.add(Way("spread", it)) }
            }
            "net" -> if (h.online) out.add(Way("net", ""))
            else -> {
                near?.let { out.add(it) }
                h.via?.let { out.add(Way("relay", it)) }
                // Gateways stand in for the net only while offline.
                if (!h.online) h.gateways.forEach { out.add(Way("gateway", it)) }
                // Gateways and net exclude each other: gateways are offered only offline, net only
                // online.
                if (h.online) out.add(Way("net", ""))
                h.spread.forEach { out.add(Way("spread", it)) }
                // Bluetooth paging comes last, after every other route.
                if (page) h.bt?.let { out.add(Way("bt", it)) }
            }
        }
        val seen = HashSet<String>()
        /**
         * Only a repeat of the same kind and endpoint is dropped. The same endpoint can still
         * appear under two kinds, such as relay and spread. The first occurrence keeps its place.
         */
        return out.filter { seen.add(it.kind + "|" + it.to) }
    }

    /** The single best move now — null when there is nowhere apparent to go. */
    fun next(choice: String, h: Here, page: Boolean = true): Way? = ways(choice, h, page).firstOrNull()

    /** A send may go up only when neither [nn] nor [directOnly] holds it back. */
    fun mayGoUp(nn: Boolean, directOnly: Boolean): Boolean = !nn && !directOnly

    /**
     * Whether to look again: when the gates moved (the answer is stale by
     * definition) or when the last answer is simply old.
     */
    fun recheck(changed: Boolean, sinceMs: Long): Boolean =
        changed || sinceMs >= RECHECK_MS
}
