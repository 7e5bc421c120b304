package com.talnezo.app.chirp

import android.content.Context
import com.talnezo.app.mesh.MeshChirp
import com.talnezo.app.mesh.MeshCore
import com.talnezo.app.pages.PageKey
import com.talnezo.app.pages.PageSeal
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import org.json.JSONArray
import org.json.JSONObject

object ChirpCore {

    @Volatile private var app: Context? = null
    // a pending request from someone who is neither allowed nor blocked
    @Volatile private var ask: JSONObject? = null
    // guest key cached for the current guest card
    @Volatile private var guestK: PageSeal.Key? = null
    // The last target pressed; the volume keys reuse it when there is no line.
    private var last: JSONObject? = null
    @Volatile internal var line: Line? = null
    /**
     * One thread, so press, release, end and tune run one at a time in the order they were queued.
     */
    internal val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    // Chirp preferences; read here for "was" and "channels".
    private var p = JSONObject()
    // Alias pairs already logged, and when each beacon key was last logged.
    private val aliasLogged = HashSet<String>()
    private val hereLogged = ConcurrentHashMap<String, Long>()
    @Volatile private var stateLogged: String? = null
    private val table = MeshChirp.Table()
    private val online: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var onlineGw: Map<String, String> = emptyMap()

    private fun wasGid(): String = p.optString("was")

    private fun myAlt(): String = MeshChirp.altOf(myAccount(), wasGid())

    /**
     * Either id can be empty, for example when "was" is unset. Empty ids are dropped.
     */
    private fun myIds(): List<String> = listOf(myId(), myAlt()).filter { it.isNotEmpty() }

    // The stored key, or for a guest card the key derived from the stored guest data.
    private fun myKey(c: Context): PageSeal.Key? {
        // A stored key always wins over a guest key.
        PageKey.load(c)?.let { return it }
        val card = myCard()?.optJSONObject("card")?.takeIf { it.optBoolean("guest", false) } ?: return null
        // The cached guest key is reused only while its account and key id still match the card. A
        // changed card derives a fresh key.
        guestK?.takeIf { it.account == card.optString("gid") && it.kid == card.optString("key_id") }?.let { return it }
        // A parse or derive failure gives null and is not cached, so the next call tries again.
        val k = try {
            PageKey.loadGuest(c)?.let { MeshChirp.guestKey(card, JSONObject(it)) }
        } catch (e: Exception) { null }
        if (k != null) guestK = k
        return k
    }

    private fun recent(c: Context): JSONArray = try {
        JSONArray(prefs(c).getString("recent", "[]"))
    } catch (e: Exception) { JSONArray() }

    // Prepends an entry to the recent list, keeping at most 50.
    private fun addRecent(name: String, kind: String, ms: Long) {
        val c = app ?: return
        val row = JSONArray().put(JSONObject().put("name", name.take(40)).put("kind", kind)
            .put("ms", ms).put("at", System.currentTimeMillis()))
        val prev = recent(c)
        // The new entry goes first, then at most 49 older ones, so the list never holds more than
        // 50. With 50 stored, the oldest one is dropped.
        for (i in 0 until minOf(prev.length(), 49)) row.put(prev.get(i))
        prefs(c).edit().putString("recent", row.toString()).apply()
    }

    // When the current line was made, if it runs over the near route; 0 otherwise.
    fun nearLineSince(): Long {
        val l = line?.takeIf { it.route == "near" } ?: return 0L
        return l.made
    }

    // Snapshot for the chirp screen: who is near or reachable, aliases, recent chirps,
    // a pending request and the current line.
    fun state(): JSONObject {
        val c = app
        val now = System.currentTimeMillis()
        val nearJson = JSONObject()
        val avail = JSONArray()
        for (a in allow()) {
            val g = a.optString("account"); if (blocked(g)) continue
            val s = seenOf(g, now)
            val wifi = MeshChirp.wifiPath(s, { ChirpCore.sameCloud(it) })
            if (s != null) {
                val hops = s.hops
                // A link is given only for a direct neighbour (0 hops).
                val link = if (hops == 0) MeshCore.chirpReach(s.via) else ""
                nearJson.put(g, JSONObject().put("hops", hops).put("link", link).put("wifi", wifi))
            }
            // online but not in the table: shown through its gateway
            if (s == null && online.contains(g)) {
                onlineGw[g]?.let { gw ->
                    nearJson.put(g, JSONObject().put("hops", 0).put("link", "").put("wifi", true)
                        .put("gw", gw.ifEmpty { "a phone" }))
                }
            }
            // neither on a wifi path nor online: a gateway may still reach them
            if (!wifi && !online.contains(g) && s == null && c != null) {
                gwFor(c, g, now)?.let { gw ->
                    nearJson.put(g, JSONObject().put("hops", 0).put("link", "").put("wifi", true)
                        .put("gw", gw))
                    // Here wifi is false and the account is offline, so the check below cannot add
                    // it a second time.
                    avail.put(g)
                }
            }
            if (wifi || online.contains(g)) avail.put(g)
        }
        // heard accounts that are not in the allow list yet
        if (c != null) for (h in heard(c)) {
            // Entries already set from the allow list are not overwritten by table data.
            if (nearJson.has(h.first)) continue
            table.get(MeshChirp.idOf(h.first), now)?.let {
                nearJson.put(h.first, JSONObject().put("hops", it.hops)
                    .put("link", if (it.hops == 0) MeshCore.chirpReach(it.via) else "")
                    .put("wifi", true))
            }
        }
        // joined channels, keyed by number, with a "c" suffix when they have a code
        val channels = p.optJSONArray("channels")
        if (channels != null) for (i in 0 until channels.length()) {
            val ch = channels.optJSONObject(i) ?: continue
            val n = ch.optInt("n"); val code = ch.optString("code")
            // Channel 5 with a code gives "ch:5c", without one "ch:5".
            val key = "ch:" + n + if (code.isNotEmpty()) "c" else ""
            nearJson.put(key, JSONObject().put("n",
                table.tuned(ChirpSeal.room(n, code), now, { blocked(it) })))
        }
        stateLog(nearJson, avail, now)
        // aliases for allowed accounts, then for mesh guests not already named
        val alias = JSONObject()
        for ((g, a) in MeshChirp.aliases(allow().map { it.optString("account") },
            { tag -> table.heardId(tag)?.let { MeshChirp.shortNum(it) } })) {
            alias.put(g, a)
            if (aliasLogged.add("$g=$a")) cl("chirp alias $g = $a")
        }
        if (c != null) for ((g, a) in guestAliases(c, now)) {
            // A name for an allowed account wins over a mesh guest name.
            if (!alias.has(g)) {
                alias.put(g, a)
                if (aliasLogged.add("$g=$a")) cl("chirp alias $g = $a (mesh guest)")
            }
        }
        val s = JSONObject().put("avail", avail).put("alias", alias).put("near", nearJson)
            .put("recent", c?.let { recent(it) } ?: JSONArray()).put("on", on())
            .put("aware", awareLine())
            .put("online", JSONArray(allow().map { it.optString("account") }
                .filter { it in online && !blocked(it) }))
        // a pending request is shown for ten minutes while its sender is neither allowed nor blocked
        ask?.let { ask ->
            val from = ask.optString("from")
            // The limit is 600000 ms, ten minutes. Reading state clears an ask that is expired,
            // allowed or blocked.
            if (now - ask.optLong("at") < 600_000L && !allowed(from) && !blocked(from)) s.put("ask", ask)
            else ChirpCore.ask = null
        }
        line?.let {
            s.put("line", JSONObject().put("key", it.target.optString("key")).put("kind", it.kind)
                .put("title", it.title).put("state", it.state).put("n", it.n)
                .put("talker", it.talker?.let { t -> JSONObject().put("who", t.first).put("name", t.second) } ?: JSONObject.NULL)
                // time left open, for non-channel lines only; 0 otherwise
                .put("openLeft", if (it.state == "open" && it.kind != "channel") maxOf(0L, it.openUntil - now) else 0L)
                .put("here", JSONArray(it.here.toList()))
                .put("avail", JSONArray(it.avail.toList()))
                .put("route", it.route).put("hop", it.hop).put("link", it.link).put("choice", it.choice)
                .put("email", (it.target.optJSONArray("emails")?.optString(0) ?: ""))
                .put("incoming", it.incoming)
                .put("why", it.why)
                .put("wifi", if (it.wifiWait) "connecting" else "")
                .put("gw", it.gw))
        }
        return s
    }

    // Logs a beacon heard in chirp, at most once a minute per sender and message.
    private fun hereLog(ep: String, what: String) {
        // The key is the first 12 chars of the sender plus the message before " ->", capped at 40.
        // Messages that differ only after " ->" share one slot.
        val key = ep.take(12) + "|" + what.substringBefore(" ->").take(40)
        val at = System.currentTimeMillis()
        // With no entry the last time counts as 0, so the first beacon is always logged.
        if (at - (hereLogged[key] ?: 0L) < 60_000) return
        hereLogged[key] = at
        cl("beacon in chirp from ${ep.removePrefix("aw:").take(8)}: $what")
    }

    // Logs the table and the allowed people whenever the summary changes.
    private fun stateLog(near: JSONObject, avail: JSONArray, now: Long) {
        val tbl = table.all(now).joinToString(",") { it.who.take(6) + "@" + it.hops }
        val mine = allow().joinToString(",") { a ->
            val g = a.optString("account")
            MeshChirp.idOf(g).take(6) + if (near.has(g)) "+" else "-"
        }
        val line = "chirp list: table [$tbl], my people [$mine], near ${near.length()}, available ${avail.length()}"
        // Identical summaries are skipped, so polling state() logs only changes.
        if (line == stateLogged) return
        stateLogged = line
        cl(line)
    }

    private fun tell() {
        emit("chirpState", state())
        // The service gets the talker's name only while listening, null otherwise.
        app?.let { ChirpService.update(it, line?.takeIf { l -> l.state == "listening" }?.talker?.second) }
    }

    // The commands only queue work on the single-thread executor.
    fun press(c: Context, target: JSONObject, from: String = "screen button") {
        // last is set on the caller's thread before the work is queued, so volPress can reuse it
        // at once.
        init(c); last = target
        exec.execute { cl("press started by $from"); pressNow(target) }
    }

    fun release() { exec.execute { releaseNow() } }

    fun end() { exec.execute { line?.let { endLine(it) } } }

    fun tune(c: Context, target: JSONObject) { init(c); exec.execute { tuneNow(target) } }

    // Presses the current line, or the last target; returns false when there is neither.
    fun volPress(c: Context, from: String): Boolean {
        init(c)
        // The current line's target is preferred over the last pressed one.
        val t = line?.target ?: last ?: return false
        press(c, t, from)
        return true
    }

    /**
     * Two nulls do not count as the same.
     */
    private fun same(a: JSONObject?, b: JSONObject?) =
        a != null && b != null && a.optString("key") == b.optString("key")

    // accounts listed in a target; empty when it has none
    private fun accounts(t: JSONObject): List<String> {
        val a = t.optJSONArray("accounts") ?: return emptyList()
        return (0 until a.length()).map { a.optString(it) }
    }

}
