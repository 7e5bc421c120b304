package com.talnezo.app.mesh

import android.util.Log
import com.talnezo.app.pages.PageSeal
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * CHIRP core: wire vocabulary, the per-neighbour table (who is here, and which link
 * reaches them), room targeting, and the bounded forward step. Pure and
 * transport-free; the transport wiring lives elsewhere.
 */
object MeshChirp {
    const val ACK = "chirp-ack"
    const val ACK_KEEP_MS = 1500L
    const val ACK_MS = 300L
    const val AHEAD_MAX = 10L
    const val AHEAD_MAX_AWARE = 25L
    const val AW = "aw:"
    const val AWARE_QUIET_MS = 1500L
    const val BEACON_MS = 10000L
    const val CTL_AGAIN_MS = 1000L
    const val DISC_BEACON_MS = 60000L
    const val FIRST_ACK_FRAMES = 20L
    const val HEARD = "h:"
    const val HOPS = 3
    const val LINE_FPS = 60
    const val LINE_KEEP_MS = 15000L
    const val MAX_AGE_MS = 1500L
    const val MAX_AGE_NEAR_MS = 2000L
    const val MAX_LINES = 4
    const val PROBE_MS = 500L
    const val QUEUE_BUSY_MS = 10000L
    const val REOPEN_MS = 400L
    const val TURN_GAP_MS = 1000L

    val TYPES = setOf("chirp", "chirp-here", "chirp-floor", "chirp-ack")

    /** How many chirp lines a gateway carries at once. */
    val GW_LINES = 2.coerceIn(1, MAX_LINES)

    private val refusedN = AtomicInteger()

    /** Items older than this are dropped from the table. */
    val STALE_MS: Long
        get() = 150_000L

    /** Send a discovery beacon when its content changed or [everyMs] has passed. */
    fun discSend(last: Pair<Long, String>?, what: String, now: Long, everyMs: Long = DISC_BEACON_MS): Boolean =
        last == null || last.second != what || now - last.first >= everyMs

    fun isChirp(t: String): Boolean = t in TYPES

    /** The id a member beacon claims as; "h:" ids are already derived. */
    fun idOf(account: String): String =
        if (account.startsWith(HEARD)) account.removePrefix(HEARD) else MeshCard.short("chirp|$account")

    /** The wire name, beacon-safe: delimiter and line-break chars folded to spaces,
     *  trimmed, capped at 24 chars. Display only. */
    fun beaconName(n: String): String =
        n.replace(Regex("""[|,\r\n]"""), " ").trim().take(24)

    /** The alt carried outward: present only when [oldGid] differs from [account]. */
    fun altOf(account: String, oldGid: String): String =
        if (account.isEmpty() || oldGid.isEmpty() || oldGid == account) "" else idOf(oldGid)

    /** Is any non-empty "to" id one of [ids]? */
    fun toMe(o: JSONObject, ids: Collection<String>): Boolean {
        val to = o.optJSONArray("to") ?: return false
        return (0 until to.length()).any { val id = to.optString(it); id.isNotEmpty() && id in ids }
    }

    /** Does the frame reach anyone beyond [ids]? A room frame always does. */
    fun toOthers(o: JSONObject, ids: Collection<String>): Boolean {
        val to = o.optJSONArray("to")
        // With a "to" list the room is ignored. Without one, only a room reaches others.
        if (to != null) return (0 until to.length()).any { to.optString(it) !in ids }
        return o.optString("room").isNotEmpty()
    }

    /** The first key entry addressed to one of [ids]. */
    fun keyFor(keys: JSONArray?, ids: Collection<String>): JSONObject? {
        if (keys == null) return null
        return (0 until keys.length()).mapNotNull { keys.optJSONObject(it) }
            .firstOrNull { ids.contains(it.optString("to")) }
    }

    /** Account -> other account, where [alt] maps one account's id to another present one. */
    fun aliases(accounts: Collection<String>, alt: (String) -> String?): Map<String, String> {
        // Accounts with the same derived id collapse to the last one.
        val byId = accounts.filter { it.isNotEmpty() }.associateBy { idOf(it) }
        val out = LinkedHashMap<String, String>()
        for ((id, account) in byId) {
            val altId = alt(id) ?: continue
            val other = byId[altId] ?: continue
            // Only maps to a different present account, so no account maps to itself.
            if (other == account) continue
            out[account] = other
        }
        return out
    }

    /** The card's owner identity; a guest card answers with its gid. */
    fun ownerOf(card: JSONObject?): String {
        val c = card ?: return ""
        val a = c.optString("account", "")
        // An account field wins. A non-guest card without one has no owner.
        return a.ifEmpty { if (c.optBoolean("guest", false)) c.optString("gid", "") else "" }
    }

    /** The reply key for a guest card, or null when the card is not a guest or a part is missing. */
    fun guestKey(card: JSONObject?, jwk: JSONObject?): PageSeal.Key? {
        if (card == null || jwk == null || !card.optBoolean("guest", false)) return null
        return PageSeal.keyOf(card.optString("gid", ""), card.optString("key_id", ""),
            jwk.optString("d", ""), jwk.optString("x", ""), jwk.optString("y", ""))
    }

    /** The honest name a reply answers for. */
    fun talkerName(peer: MeshCard.Peer?): String = when {
        peer == null -> "not verified"
        peer.guest -> peer.name.ifEmpty { "guest" } + " · not verified"
        else -> peer.name.ifEmpty { if (peer.username.isNotEmpty()) "@${peer.username}" else "" }
            .ifEmpty { "not verified" }
    }

    /** Does this sighting stand on a WiFi path? No sighting, or one marked np, never does. */
    fun wifiPath(s: Seen?, near: (String) -> Boolean): Boolean =
        s != null && !s.np && near(s.via)

    fun awId(name: String): String = "$AW$name"

    /** "wifi" for an aware endpoint that is linked or discovered, else "". */
    fun awareReach(epId: String, linkUp: Boolean, discovered: Boolean): String =
        if (epId.startsWith(AW) && (linkUp || discovered)) "wifi" else ""

    fun pressAsk(myName: String, pg: String): String = "hi|$myName|w$pg"

    /** Shape a here-beacon into at most two wire messages of at most [max] bytes,
     *  splitting the room list across them. */
    fun compact(from: String, o: JSONObject, max: Int): List<String> {
        val alt = o.optString("alt")
        val name = beaconName(o.optString("nm"))
        val head = "ch|$from|${o.optString("id")}|${o.optInt("hop", 0)}|" +
            (if (o.optBoolean("np", false)) "n" else "") +
            (if (alt.isNotEmpty()) "a" else "") +
            (if (name.isNotEmpty()) "m" else "") +
            (if (o.optBoolean("gw", false)) "g" else "")
        val rooms = o.optJSONArray("ch")?.let { ch ->
            (0 until ch.length()).map { ch.optString(it) }.filter { it.isNotEmpty() }
        } ?: emptyList()

        // A later fragment adds to the rooms the first one named.
        fun msg(part: List<String>, frag: Boolean): String {
            // Only the first fragment of a full list goes without "k", so the receiver replaces
            // its rooms; every later fragment, and any "add" beacon, carries "k" and merges.
            val keep = if (!frag && !o.optBoolean("add", false)) "" else "k"
            // alt stays as an empty field when only a name is present, keeping the name at field 7
            // so parse finds it by position.
            val tail = if (name.isNotEmpty()) "|$alt|$name" else if (alt.isNotEmpty()) "|$alt" else ""
            return head + keep + "|" + part.joinToString(",") + tail
        }

        fun fits(m: String): Boolean = m.toByteArray(Charsets.UTF_8).size <= max

        val out = ArrayList<String>()
        val part = ArrayList<String>()
        for (room in rooms) {
            if (part.isNotEmpty() && !fits(msg(part + room, out.isNotEmpty()))) {
                out.add(msg(part, out.isNotEmpty()))
                part.clear()
            }
            part.add(room)
        }
        val last = msg(part, out.isNotEmpty())
        if (fits(last)) out.add(last)
        // At most two messages go out, so rooms past the second are never sent. The closing
        // message is dropped when it is over max, while an earlier one is kept as built. Several
        // rooms still fit together only when their joined message is within max.
        return out.take(2)
    }

    /** Inverse of compact: the sender and the rebuilt beacon, or null when malformed. */
    fun parse(msg: String): Pair<String, JSONObject>? {
        // Wire layout is ch|from|id|hop|flags|rooms|alt|name. beaconName folds '|' and ',' out of
        // names, so this split cannot be shifted by a name.
        val p = msg.split('|')
        if (p.size < 6 || p[0] != "ch" || p[1].isEmpty() || p[2].isEmpty()) return null
        val hop = p[3].toIntOrNull() ?: return null
        val env = beacon(p[2], p[5].split(',').filter { it.isNotEmpty() }).put("hop", hop)
        if (p[4].contains('n')) env.put("np", true)
        if (p[4].contains('k')) env.put("add", true)
        // An empty field 6 is the placeholder written for a name without alt, so it sets no alt.
        if (p[4].contains('a')) p.getOrNull(6)?.let { if (it.isNotEmpty()) env.put("alt", it) }
        // nm is sanitized again on arrival, never trusted raw.
        if (p[4].contains('m')) p.getOrNull(7)?.let { beaconName(it).takeIf { s -> s.isNotEmpty() }?.let { s -> env.put("nm", s) } }
        if (p[4].contains('g')) env.put("gw", true)
        return Pair(p[1], env)
    }

    /** Voice stops only when every reported failure is "no wifi", and never on a channel. */
    fun voiceStops(kind: String, how: String): Boolean =
        kind != "channel" && how.isNotEmpty() && how.split("; ").all { it == "no wifi" }

    /** A fresh here-beacon for [me] in [rooms]. */
    fun beacon(me: String, rooms: Collection<String>, alt: String = "", name: String = "", gw: Boolean = false): JSONObject =
        JSONObject().put("t", "chirp-here").put("id", me).put("ch", JSONArray(rooms.toList())).put("hop", 0).also { o ->
            if (alt.isNotEmpty()) o.put("alt", alt)
            if (gw) o.put("gw", true)
            beaconName(name).takeIf { it.isNotEmpty() }?.let { o.put("nm", it) }
        }

    /** Which path a message takes: "near", "net" or "none". */
    fun route(
        receivers: Collection<String>,
        near: (String) -> Boolean,
        online: Boolean,
        openChannel: Boolean = false,
        guest: Boolean = false,
    ): String {
        if (openChannel) return "near"
        // Guests never take the net path.
        if (guest) return if (receivers.any(near)) "near" else "none"
        val live = receivers.count(near)
        return when {
            // Every receiver must be near to prefer near. A partial match goes to net when online,
            // and near only when offline. No receivers and offline gives "none".
            receivers.isNotEmpty() && live == receivers.size -> "near"
            online -> "net"
            live > 0 -> "near"
            else -> "none"
        }
    }

    /** Envelope for a local hop: bumped hop count, or null past the hop bound. */
    fun onward(o: JSONObject): JSONObject? {
        val hop = o.optInt("hop", 0)
        // Hops 0..2 give a copy with hop 1..3. Hop 3 or a negative hop ends the walk. The copy
        // goes through toString, so the caller's object keeps its hop.
        if (hop < 0 || hop + 1 > HOPS) return null
        return JSONObject(o.toString()).put("hop", hop + 1)
    }

    /** Floor claims: the earlier claim wins, the lower id breaks ties. */
    fun winner(a: Claim, b: Claim): Claim =
        if (a.at < b.at || (b.at >= a.at && a.who <= b.who)) a else b

    /** Every link toward the frame's room, else toward its addressed ids, minus [from]. */
    fun targets(t: Table, o: JSONObject, from: String?, now: Long): Set<String> {
        val out = HashSet<String>()
        val room = o.optString("room")
        if (room.isNotEmpty()) out.addAll(t.toward(room, now))
        else {
            val to = o.optJSONArray("to")
            if (to != null) for (i in 0 until to.length()) {
                t.get(to.optString(i), now)?.via?.let { out.add(it) }
            }
        }
        if (from != null) out.remove(from)
        return out
    }

    /** Control frames are ordered per line; data frames carry their own seq. */
    fun control(t: String): Boolean = t == "chirp-floor"

    fun ack(line: String, seq: Long, sealed: String, who: String = ""): JSONObject =
        JSONObject().put("t", ACK).put("line", line).put("who", who)
            .put("seq", seq).put("b", sealed).put("hop", 0)

    fun replaces(incoming: Boolean, from: List<String>, who: String): Boolean =
        incoming && who.isNotEmpty() && from.contains(who)

    fun gwTakes(carrying: Int): Boolean = carrying < GW_LINES

    /** Logs a chirp frame that a link refused; true when the frame was a chirp. */
    fun refused(t: String, where: String): Boolean {
        if (!isChirp(t)) return false
        val n = refusedN.incrementAndGet()
        // A failing log call cannot turn the refusal count into an exception, and the count still
        // rises.
        try {
            Log.i("PaddMesh", "chirp frame refused by $where ($n so far)")
        } catch (e: Throwable) {
        }
        return true
    }

    /**
     * Only the first 10 chars of the hash follow "g:", and isGw and recent rely on that prefix.
     */
    fun gwId(endpoint: String): String = "g:" + MeshCard.short("chirp-gw|$endpoint").take(10)

    fun isGw(id: String): Boolean = id.startsWith("g:")

    /** Is [name] muted by one of the [ignored] prefixes (at least 4 chars each)? */
    fun deaf(ignored: Collection<String>, name: String): Boolean =
        name.isNotEmpty() && ignored.any { it.length >= 4 && name.startsWith(it) }

    /** May the next audio frame go out, given how far ahead of the acks we are? */
    fun audioGo(
        sentSeq: Long,
        heardSeq: Long,
        acked: Boolean,
        direct: Boolean,
        now: Long,
        sentAt: Long,
        aware: Boolean = false,
    ): Boolean =
        (!acked && (!direct || sentSeq < FIRST_ACK_FRAMES)) ||
            sentSeq - heardSeq <= (if (aware) AHEAD_MAX_AWARE else AHEAD_MAX) ||
            now - sentAt >= PROBE_MS

    /**
     * A negative wait means an empty queue. A wait of QUEUE_BUSY_MS or more also counts as free.
     */
    fun queueFree(oldestWaitMs: Long): Boolean = oldestWaitMs < 0L || oldestWaitMs >= QUEUE_BUSY_MS

    fun relayCarries(free: Int, linksUp: Int, busyPadd: Int): Boolean =
        (if (free < 0) 1 else free) + linksUp - busyPadd >= 2

    @Suppress("UNUSED_PARAMETER")
    fun relays(chirpOn: Boolean, nearbyOn: Boolean, passPagesAlong: Boolean): Boolean = chirpOn && nearbyOn

    fun reopen(joined: Boolean, sinceOpen: Long, waitMs: Long): Boolean = !joined && sinceOpen < waitMs

    fun silentOver(now: Long, lastIn: Long, waitMs: Long): Boolean = lastIn > 0L && now - lastIn >= waitMs

    fun stations(): Boolean = true

    /** Tracks each talker's smallest seen lag; a frame lagging more than max beyond it is old. */
    class Age(private val cap: Int = 256) {
        private val base = LinkedHashMap<String, Long>()

        @Synchronized
        fun old(talker: String, at: Long, now: Long, max: Long = MAX_AGE_MS): Boolean {
            // A frame without a send time counts as old.
            if (at <= 0L) return true
            val lag = now - at
            // Lag is kept relative to the talker's best lag, so a fixed clock offset between
            // devices cancels. For example, a best lag of 200 and a frame at lag 1900 is 1700
            // over, above 1500, so it is old.
            val min = minOf(base[talker] ?: lag, lag)
            base[talker] = min
            // Reassigning an existing key keeps its insertion place, so the talker first stored is
            // evicted, even if still active.
            if (base.size > cap) {
                val it = base.keys.iterator()
                it.next()
                it.remove()
            }
            return lag - min > max
        }
    }

    data class Claim(val who: String, val at: Long)

    /** Remembers frame keys so each frame is handled once. */
    class Dedupe(private val cap: Int = 4096, private val byTalker: Boolean = false) {
        private val seen = LinkedHashSet<String>()

        @Synchronized
        fun first(o: JSONObject): Boolean {
            val key = when (o.optString("t")) {
                "chirp" -> "c|" + o.optString("line") + "|" +
                    (if (byTalker) o.optString("who") + "|" else "") + o.optLong("seq")
                ACK -> {
                    // Without byTalker, acks are never deduplicated and always pass.
                    if (!byTalker) return true
                    "a|" + o.optString("line") + "|" + o.optString("who") + "|" + o.optLong("seq")
                }
                "chirp-floor" -> "f|" + o.optString("line") + "|" + o.optString("who") + "|" +
                    o.optString("op") + "|" + o.optLong("at")
                else -> return true
            }
            // A repeated key returns false. The oldest key is evicted past cap, so a very late
            // repeat can pass again.
            if (!seen.add(key)) return false
            if (seen.size > cap) {
                val it = seen.iterator()
                it.next()
                it.remove()
            }
            return true
        }
    }

    /** Relays chirp frames between links: beacons to every other neighbour, the rest toward their targets. */
    class Forwarder(
        private val neighbours: () -> List<String>,
        private val out: (String, JSONObject) -> Unit,
        private val noPath: (() -> Boolean)? = null,
    ) {
        val table = Table()
        private val dedupe = Dedupe()
        private val age = Age()
        private val limit = Limit()

        fun take(ep: String, o: JSONObject, now: Long) {
            val t = o.optString("t")
            if (!MeshChirp.isChirp(t)) return
            // Frames over 32768 UTF-8 bytes are dropped before any state is touched.
            if (o.toString().toByteArray(Charsets.UTF_8).size > MeshCore.MAX_BYTES) return
            // Beacons skip dedupe, age and rate checks. The table decides whether to forward, by
            // freshness, hops and change.
            if (t == "chirp-here") {
                table.prune(now)
                val fwd = table.take(o, ep, "", now, noPath?.invoke()) ?: return
                fwd.remove("fwd")
                for (n in neighbours()) {
                    if (n != ep) out(n, fwd)
                }
                return
            }
            // Dedupe records the frame before the age and rate checks, so a frame refused there is
            // also refused when it comes again.
            if (!dedupe.first(o)) return
            if (t == "chirp" && age.old(o.optString("line") + "|" + o.optString("who"), o.optLong("at"), now)) return
            if (!limit.ok(o.optString("line"), now)) return
            val to = o.optJSONArray("to")
            if (to != null) {
                // A "to" list with only empty ids reaches no one, and a frame with neither "to"
                // nor room is dropped.
                if ((0 until to.length()).none { to.optString(it).isNotEmpty() }) return
            } else if (o.optString("room").isEmpty()) return
            val fwd = MeshChirp.onward(o) ?: return
            fwd.remove("fwd")
            for (target in MeshChirp.targets(table, fwd, ep, now)) out(target, fwd)
        }
    }

    /** Per-line frame rate limit, for a bounded number of lines at once. */
    class Limit {
        private val lines = HashMap<String, LongArray>()

        @Synchronized
        fun ok(line: String, now: Long): Boolean {
            // A line whose window started 2 s ago or more frees its slot. A steadily active line
            // restarts its window each second and so keeps it.
            lines.values.removeAll { now - it[0] >= 2000L }
            var slot = lines[line]
            if (slot == null) {
                // At most MAX_LINES (4) lines are tracked, and a fifth new line is refused until
                // one idles out.
                if (lines.size >= MAX_LINES) return false
                slot = LongArray(2)
                slot[0] = now
                lines[line] = slot
            }
            if (now - slot[0] >= 1000L) {
                slot[0] = now
                slot[1] = 0L
            }
            val count = slot[1]
            // slot[0] is the window start and slot[1] the count. 60 frames per 1 s window per
            // line, matching LINE_FPS.
            if (count >= LINE_FPS) return false
            slot[1] = count + 1L
            return true
        }
    }

    class Links {
        @Suppress("UNUSED_PARAMETER")
        fun plan(t: String, line: String, bt: Boolean, aw: Boolean, awRx: Long, now: Long, btWifi: Boolean = false): Plan {
            // Voice frames ("chirp") are not sent to all links. Without an aware link the plan
            // names no link and flags no WiFi.
            if (aw) return Plan(listOf("aware"), t != "chirp")
            return Plan(emptyList(), t != "chirp", true)
        }
    }

    /** Remembers which links each line travels over, for control and voice relaying. */
    class NoteRelay(private val keepMs: Long = LINE_KEEP_MS) {
        private val lines = LinkedHashMap<String, Way>()
        private val ctlAt = LinkedHashMap<String, Long>()
        private val seen = LinkedHashSet<String>()
        private val age = Age()

        private fun prune(now: Long) {
            lines.values.removeAll { now - it.at > keepMs }
            ctlAt.values.removeAll { now - it > keepMs }
            while (seen.size > 4096) {
                val it = seen.iterator()
                it.next()
                it.remove()
            }
        }

        /** The onward control frame and the links to send it on, or null. */
        @Synchronized
        fun ctl(t: Table, o: JSONObject, from: String, now: Long): Pair<JSONObject, Set<String>>? {
            prune(now)
            val key = o.optString("line") + "|" + o.optString("who") + "|" + o.optString("op") + "|" + o.optLong("at")
            // The same control key repeats at most once per CTL_AGAIN_MS. The -1000 default lets
            // the first one through for any now >= 0.
            if (now - (ctlAt[key] ?: -1000L) < CTL_AGAIN_MS) return null
            val fwd = MeshChirp.onward(o) ?: return null
            val dropped = o.optJSONArray("dr")?.let { dr ->
                (0 until dr.length()).map { dr.optString(it) }.toSet()
            } ?: emptySet()
            // Ids in "dr" are left out only when picking targets. The returned frame keeps its
            // full "to" list.
            val aimed = if (dropped.isNotEmpty() && fwd.has("to")) {
                val to = fwd.optJSONArray("to")!!
                JSONObject(fwd.toString()).put("to",
                    JSONArray((0 until to.length()).map { to.optString(it) }.filter { it !in dropped }))
            } else fwd
            var targets = MeshChirp.targets(t, aimed, from, now)
            // Fallbacks in order: the links this line already uses, then the single nearest
            // gateway when the frame asks for one.
            if (targets.isEmpty()) {
                lines[o.optString("line")]?.takeIf { now - it.at <= keepMs }?.let { way ->
                    targets = way.eps.filter { it != from }.toSet()
                }
            }
            if (targets.isEmpty() && o.optBoolean("gw", false)) {
                // Gateways come nearest first, so take(1) picks the fewest hops.
                targets = t.gateways(now).map { it.via }.filter { it != from }.take(1).toSet()
            }
            if (targets.isEmpty()) return null
            ctlAt[key] = now
            // The sender and the chosen links are remembered for the line, so voice frames follow
            // the same way.
            val way = lines.getOrPut(o.optString("line")) { Way(HashSet(), now) }
            way.eps.add(from)
            way.eps.addAll(targets)
            way.at = now
            return Pair(fwd, targets)
        }

        @Synchronized
        fun join(line: String, eps: Collection<String>, now: Long) {
            val way = lines.getOrPut(line) { Way(HashSet(), now) }
            way.eps.addAll(eps)
            way.at = now
        }

        /** The links a voice frame goes on, empty when repeated, too old or the line is unknown. */
        @Synchronized
        fun voice(line: String, seq: Long, t: Long, from: String?, now: Long): Set<String> {
            val way = lines[line]?.takeIf { now - it.at <= keepMs } ?: return emptySet()
            // Repeats are keyed by line and seq only, so the same seq from another talker on the
            // line is dropped.
            if (!seen.add("$line|$seq")) return emptySet()
            if (age.old(line + "|" + (from ?: ""), t, now)) return emptySet()
            way.at = now
            return if (from == null) way.eps.toSet() else way.eps.filter { it != from }.toSet()
        }

        @Synchronized
        fun carries(line: String, now: Long): Boolean {
            val way = lines[line]
            return way != null && now - way.at <= keepMs
        }

        private class Way(val eps: MutableSet<String>, var at: Long)
    }

    data class Plan(val links: List<String>, val all: Boolean, val noWifi: Boolean = false)

    data class Seen(
        val who: String,
        val via: String,
        val hops: Int,
        val at: Long,
        val rooms: Set<String>,
        val np: Boolean = false,
        val name: String = "",
        val gw: Boolean = false,
    )

    /** Who has been heard, over which link, how many hops away and in which rooms. */
    class Table {
        private val book = HashMap<String, Seen>()
        private val alts = HashMap<String, String>()

        /** Record a beacon and hand back the envelope to forward onward, or null (stale,
         *  own id, malformed, unchanged, or past the hop bound). */
        @Synchronized
        fun take(o: JSONObject, via: String, me: String, now: Long, noPath: Boolean? = null): JSONObject? {
            val who = o.optString("id")
            val hop = o.optInt("hop", 0)
            // Hops above HOPS, a negative hop, an empty id and our own id are not recorded.
            if (who.isEmpty() || who == me || hop < 0 || hop > HOPS) return null
            val rooms = o.optJSONArray("ch")?.let { ch ->
                (0 until minOf(ch.length(), 20)).map { ch.optString(it) }.filter { it.isNotEmpty() }.toSet()
            } ?: emptySet()
            val prev = book[who]
            // While fresh, a sighting is not replaced by a longer path over a different link. The
            // same link may report a worse hop count.
            if (prev != null && now - prev.at < MeshChirp.STALE_MS
                && prev.hops < hop && prev.via != via) return null
            // "add" merges with the known rooms. Without a prior sighting it is a plain set.
            val newRooms = if (o.optBoolean("add", false) && prev != null) prev.rooms + rooms else rooms
            // np is only honoured when the caller passes a noPath answer.
            val np = noPath != null && o.optBoolean("np", false)
            // The same rooms at no more hops within 5 s are recorded but not forwarded again,
            // which damps beacon echo.
            val unchanged = prev != null && now - prev.at < 5000L && prev.hops <= hop &&
                prev.rooms == newRooms && (noPath == null || prev.np == np)
            // A beacon without a name keeps the name heard before.
            val name = MeshChirp.beaconName(o.optString("nm")).ifEmpty { prev?.name ?: "" }
            val gw = o.optBoolean("gw", false)
            book[who] = Seen(who, via, hop, now, newRooms, np, name, gw)
            o.optString("alt").takeIf { it.isNotEmpty() }?.let { alts[who] = it }
            if (!unchanged && hop + 1 <= HOPS) {
                val fwd = JSONObject(o.toString()).put("hop", hop + 1)
                if (noPath == true) fwd.put("np", true)
                return fwd
            }
            return null
        }

        @Synchronized
        fun prune(now: Long) {
            book.values.removeAll { now - it.at >= MeshChirp.STALE_MS }
        }

        @Synchronized fun altOf(id: String): String? = alts[id]

        @Synchronized fun get(who: String, now: Long): Seen? =
            book[who]?.takeIf { now - it.at < MeshChirp.STALE_MS }

        @Synchronized fun all(now: Long): List<Seen> =
            book.values.filter { now - it.at < MeshChirp.STALE_MS }

        /** The live gateways, nearest first. */
        @Synchronized fun gateways(now: Long): List<Seen> =
            book.values.filter { it.gw && now - it.at < MeshChirp.STALE_MS }.sortedBy { it.hops }

        /** Ids heard within [ms], gateways excluded. */
        @Synchronized fun recent(now: Long, ms: Long): List<String> =
            book.values.filter { now - it.at < ms && !MeshChirp.isGw(it.who) }.map { it.who }

        /** The via links toward a room. */
        @Synchronized fun toward(room: String, now: Long): Set<String> =
            book.values.filter { now - it.at < MeshChirp.STALE_MS && it.rooms.contains(room) }
                .map { it.via }.toSet()

        /** How many live neighbours are in [room], optionally only those on a WiFi path. */
        @Synchronized fun tuned(room: String, now: Long, wifi: ((String) -> Boolean)? = null): Int =
            book.values.count {
                now - it.at < MeshChirp.STALE_MS && it.rooms.contains(room) &&
                    (wifi == null || MeshChirp.wifiPath(it, wifi))
            }

        /** A link went away: its sightings are gone. */
        @Synchronized fun lost(via: String) { book.values.removeAll { it.via == via } }
    }
}
