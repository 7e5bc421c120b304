package com.talnezo.app.mesh

import org.json.JSONObject

/**
 * Send order and drop order for queued mesh rows.
 *
 * Send order: by rank, then newest first by `at`.
 * Drop order: never our own rows; non-urgent first, then oldest first.
 */
object MeshQueue {

    data class Q(
        val key: String,
        val urgent: Boolean,
        val kind: String,
        val at: Long,
        val mine: Boolean = false
    )

    /** 0: urgent; 1: status/done; 2: everything else; 3: voice, photo and media. */
    fun rank(q: Q): Int = when {
        q.urgent -> 0
        q.kind == "st" || q.kind == "done" -> 1
        q.kind == "voice" || q.kind == "photo" || q.kind == "media" -> 3
        else -> 2
    }

    /** Rows in send order. */
    fun sendOrder(l: List<Q>): List<Q> =
        l.sortedWith(compareBy<Q> { rank(it) }.thenByDescending { it.at })

    /** Keys to drop so that at most `most` rows remain. */
    fun dropOrder(l: List<Q>, most: Int): List<String> {
        val n = l.size - most
        if (n <= 0) return emptyList()
        // Our own rows are never dropped, so fewer than n keys may come back and more than `most`
        // rows can remain.
        return l.filter { !it.mine }
            .sortedWith(compareBy<Q> { if (it.urgent) 1 else 0 }.thenBy { it.at })
            .take(n).map { it.key }
    }

    /** Builds a queue row from a stored row holding its envelope under "env". */
    fun of(x: JSONObject, me: String): Q {
        val env = x.optJSONObject("env") ?: JSONObject()
        val body = env.optJSONObject("body")
        val kind = if (env.optString("t") == "page")
            // A page with a missing or empty body kind counts as "text".
            body?.optString("kind")?.ifEmpty { null } ?: "text" else env.optString("t")
        return Q(x.optString("r"), body != null && body.optBoolean("urgent", false),
            kind, env.optLong("sent_at", env.optLong("at", x.optLong("exp", 0L))),
            me.isNotEmpty() && x.optString("from") == me)
    }
}
