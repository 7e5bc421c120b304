package com.talnezo.app.chirp

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.webkit.CookieManager
import com.talnezo.app.mesh.ChirpGateway
import com.talnezo.app.mesh.MeshAware
import com.talnezo.app.mesh.MeshBtLink
import com.talnezo.app.mesh.MeshCard
import com.talnezo.app.mesh.MeshChirp
import com.talnezo.app.mesh.MeshCore
import com.talnezo.app.mesh.MeshFastLink
import com.talnezo.app.mesh.MeshService
import com.talnezo.app.mesh.MeshSign
import com.talnezo.app.mesh.MeshStore
import com.talnezo.app.pages.PageCore
import com.talnezo.app.pages.PageKey
import com.talnezo.app.pages.PageSeal
import com.talnezo.app.pages.WrappedKey
import java.net.URLEncoder
import java.time.LocalTime
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicIntegerArray
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/** Chirp: half-duplex voice lines, carried either as notes over the nearby mesh or over the
 *  internet relay. */
object ChirpCore {
    private const val PREFS = "padd_chirp"

    /**
     * A single thread, so every task queued here runs one at a time in submission order.
     */
    internal val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private const val POLL_MS = 20_000L
    private const val EARLY_MS = 3_000L
    private const val ASK_KEEP_MS = 10 * 60_000L
    private const val JOIN_WAIT_MS = 2_500L
    const val JOIN_WAIT_NEAR_MS = 10_000L
    private const val OPEN_LINE_MS = 10_000L
    private const val PRESS_MAX_MS = 60_000L
    private const val KEYS_WARM_MS = 60_000L
    const val NOTE_MARK = "nt"
    // Slots in rxCounts, one counter per receive outcome.
    private const val R_HEARD = 0
    private const val R_AW = 1
    private const val R_BT = 2
    private const val R_LATE = 3
    private const val R_OFF = 4
    private const val R_DUP = 5
    private const val R_OLD = 6
    private const val R_NOTMINE = 7
    private const val R_NOKEY = 8
    private const val R_MUTED = 9
    private const val R_BADSEAL = 10

    // ---- shared, process-wide state ----
    @Volatile private var app: Context? = null
    // a pending request from someone who is neither allowed nor blocked
    @Volatile private var ask: JSONObject? = null
    // guest key cached for the current guest card
    @Volatile private var guestK: PageSeal.Key? = null
    // The last target pressed; the volume keys reuse it when there is no line.
    private var last: JSONObject? = null
    private var pollAt = 0L
  // Debug: receive counters logged once per second. The tick stops itself
  // after 5 idle seconds with no player, so it does not fill the log.
    private var rxTick: ScheduledFuture<*>? = null
    private var ticks: ScheduledFuture<*>? = null
    private var settings = JSONObject()

    @Volatile var listener: ((String, JSONObject) -> Unit)? = null

    /**
     * A listener that throws is ignored so it cannot break the caller.
     */
    internal fun emit(ev: String, d: JSONObject) { try { listener?.invoke(ev, d) } catch (_: Exception) {} }

    private fun logPadd(m: String) { Log.i("PaddChirp", m) }

    private fun logCore(m: String) { Log.i("ChirpCore", m) }

    private fun prefs(c: Context): SharedPreferences = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun init(c: Context) {
        // Only the first call counts. Later contexts are ignored.
        if (app != null) return
        app = c.applicationContext
        // Unreadable stored prefs fall back to empty settings, so every option takes its default.
        settings = try { JSONObject(prefs(c).getString("prefs", "{}")!!) } catch (_: Exception) { JSONObject() }
    }

    /** Members' keys from the server, cached per sorted e-mail set for
     *  KEYS_WARM_MS. Failed fetches are never cached. */
    private class Keys(val stamp: Long, val json: JSONObject)
    private val keysWarm = ConcurrentHashMap<String, Keys>()

    private fun membersKeys(c: Context, emails: List<String>): JSONObject? {
        /**
         * The cache key uses the sorted list, so the same members in any order share an entry. The
         * request itself sends them in the given order.
         */
        val sig = emails.sorted().joinToString(",")
        val now = System.currentTimeMillis()
        keysWarm[sig]?.takeIf { now - it.stamp < KEYS_WARM_MS }?.let {
            keysWarm[sig] = Keys(now, it.json); return it.json   // idle TTLs reset per use
        }
        val res = PageCore.http(c, "GET",
            PageCore.view(c) + "/api/pages/members-keys?emails=" + URLEncoder.encode(emails.joinToString(","), "UTF-8"), null, 4000)
        val j = res.json
        if (j != null && res.status == 200) {
            // Past 50 entries the whole cache is dropped rather than evicting single entries.
            if (keysWarm.size > 50) keysWarm.clear()
            keysWarm[sig] = Keys(now, j)
            return j
        }
        /**
         * A non-200 response's body is still handed back, but it is never cached, so the next call
         * fetches again.
         */
        return j
    }

    /** Fetches the members' keys of the last non-channel chirp in the
     *  background, so they are cached before the next push. */
    private fun warmNet() {
        val c = app ?: return
        val l = last ?: return
        // Channel chirps, offline devices and guests never prefetch keys.
        if (l.optString("kind") == "channel" || !MeshService.online(c) || guest()) return
        val a = l.optJSONArray("emails") ?: return
        val emails = (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() }
        if (emails.isNotEmpty()) exec.execute {
            try {
                membersKeys(c, emails)
                logCore("internet chirp kept warm (keys ready)")
            } catch (_: Exception) {}
        }
    }

    @Volatile private var readySig = ""
    @Volatile private var idsLogged = ""
    // Alias pairs already logged, and when each beacon key was last logged.
    private val aliasLogged: MutableSet<String> = ConcurrentHashMap.newKeySet()
    // live mic captures, one per talking line
    private val mics = MicSlot<ChirpAudio.Capture> { it.finish() }
    private val hereLogged = ConcurrentHashMap<String, Long>()
    @Volatile private var stateLogged = ""

    /** Tells listeners again only when the allow list's wifi readiness or the
     *  aware line changed. */
    private fun readyWatch() {
        val now = System.currentTimeMillis()
        // The signature holds the first six characters of each allowed account plus "w" when
        // wifi-ready or "-" otherwise, e.g. "abcdefw,123456-".
        val a = allow().joinToString(",") { val acct = it.optString("account"); acct.take(6) + if (wifiReady(acct, now) != null) "w" else "-" }
        val sig = a + "|" + awareLine()
        if (sig == readySig) return
        readySig = sig
        tell()
    }

    @Volatile private var screenAt: Long = 0L                       // chirp screen opened at, 0 while closed
    fun screen(open: Boolean) {
        screenAt = if (open) System.currentTimeMillis() else 0L
        if (open) warmNet()
        if (open) exec.execute { readyWatch() }
        val c = app ?: return
        // Audio is warmed only while chirp is on. Closing always unwarms.
        if (open && on()) ChirpAudio.warm(c, ChirpCodec2.available) else if (!open) ChirpAudio.unwarm()
    }
    fun screenOpen(): Boolean = MeshBtLink.warmOn(on(), screenAt, System.currentTimeMillis())
    fun volDown(): Boolean = settings.optBoolean("voldown", true)
    private fun sound(): Boolean = settings.optBoolean("sound", true)

    // ---- settings + policy ------------------------------------------------

    fun setPrefs(c: Context, o: JSONObject) {
        // init must run before settings is assigned, because a first init loads the stored prefs
        // and would otherwise replace o.
        init(c); settings = o
        prefs(c).edit().putString("prefs", o.toString()).apply()
        // Queued on exec, so liveSync and tell run after any earlier queued work.
        exec.execute { liveSync(); tell() }
        ChirpService.sync(c)
    }

    /**
     * Returns -1 for anything but two-digit "HH:MM". Hours and minutes are not range-checked, so
     * "25:99" yields 1599.
     */
    private fun mins(s: String): Int { val m = Regex("^(\\d\\d):(\\d\\d)$").find(s) ?: return -1; return m.groupValues[1].toInt() * 60 + m.groupValues[2].toInt() }
    private fun quiet(): Boolean {
        val a = mins(settings.optString("quiet_from")); val b = mins(settings.optString("quiet_to"))
        // A missing or malformed time, or equal from and to, means no quiet window at all.
        if (a < 0 || b < 0 || a == b) return false
        val t = LocalTime.now(); val n = t.hour * 60 + t.minute
        // When from is later than to, the quiet window wraps past midnight: 22:00 to 07:00 gives
        // a=1320 and b=420, so 23:30 (1410) and 06:59 (419) are quiet but 07:00 (420) is not.
        return if (a < b) n in a until b else n >= a || n < b
    }
    fun ready(): Boolean = on() && !quiet() && myOwner().isNotEmpty()
    private fun allow(): List<JSONObject> { val a = settings.optJSONArray("allow") ?: return emptyList(); return (0 until a.length()).mapNotNull { a.optJSONObject(it) } }

    private fun kept(id: String): String { val c = app ?: return ""; return MeshStore.get(c).allowOf(id) ?: "" }

    /** The account itself plus every allow-listed account the table links to it. */
    private fun alike(id: String): List<String> {
        // An empty id returns just itself without touching the table.
        if (id.isEmpty()) return listOf(id)
        val idh = MeshChirp.idOf(id); val root = table.altOf(idh)
        // An allowed account is linked when its id equals this id's alternate, or when its own
        // alternate is this id.
        return listOf(id) + allow().map { it.optString("account") }
            .filter { it.isNotEmpty() && it != id && (MeshChirp.idOf(it) == root || table.altOf(MeshChirp.idOf(it)) == idh) }
    }
    private fun gidOf(acct: String): String =
        if (acct.isEmpty()) "" else allow().firstOrNull { it.optString("account") == acct }?.optString("gid") ?: ""

    /** The account's gid while only the gid, not the account, is seen in the
     *  table and the gid has no alternate id; otherwise empty. */
    private fun guestNow(acct: String, now: Long): String {
        val gid = gidOf(acct).takeIf { it.length > 0 } ?: return ""
        return if (table.get(MeshChirp.idOf(acct), now) == null && table.get(MeshChirp.idOf(gid), now) != null && table.altOf(MeshChirp.idOf(gid)) == null) gid else ""
    }

    private fun seenOf(acct: String, now: Long): MeshChirp.Seen? {
        table.get(MeshChirp.idOf(acct), now)?.let { return it }
        val gid = guestNow(acct, now).takeIf { it.length > 0 } ?: return null
        return table.get(MeshChirp.idOf(gid), now)
    }

    private fun blocked(id: String): Boolean = alike(id).any { kept(it) == "blocked" }
    /**
     * A block on any linked account overrides every allow.
     */
    private fun allowed(id: String): Boolean = !blocked(id) && alike(id).any { a -> allow().any { it.optString("account") == a } || kept(a) == "allowed" || kept(a) == "never_urgent" }
    /**
     * The first non-empty name among the linked accounts wins. The fallback is used only when none
     * has one.
     */
    private fun nameOf(account: String, fallback: String): String { for (a in alike(account)) allow().firstOrNull { it.optString("account") == a }?.optString("name")?.let { if (it.isNotEmpty()) return it }; return fallback }
    private fun muted(): Set<String> { val a = settings.optJSONArray("muted") ?: return emptySet(); return (0 until a.length()).map { a.optString(it) }.toSet() }
    private fun myAccount(): String = app?.let { PageKey.load(it)?.account } ?: ""
    fun guest(): Boolean { val c = app ?: return false; return PageKey.load(c) == null && MeshStore.get(c).guest() }
    /**
     * Without a stored key, a guest's owner comes from its card. Otherwise it is empty.
     */
    private fun myOwner(): String = myAccount().ifEmpty { if (guest()) MeshChirp.ownerOf(myCard()?.optJSONObject("card")) else "" }
    private fun myId(): String { val o = myOwner(); return if (o.isEmpty()) "" else MeshChirp.idOf(o) }

    @Volatile internal var live: ChirpSocket? = null

    private val table = MeshChirp.Table()
    // broadcast frame dedupe (same mesh)
    private val dedupe = MeshChirp.Dedupe(byTalker = true)
    private val age = MeshChirp.Age()
    private class Early(val bytes: ByteArray, val stamp: Long)
    /** Voice notes that beat their line open, by line id. Held for a short while and played when the line opens. */
    private val earlyNotes = LinkedHashMap<String, ArrayList<Early>>()
    // signature of the last heard list, to notice when it changes
    @Volatile private var heardSig = ""
    private val noteRelay = MeshChirp.NoteRelay()
    /**
     * One slot per R_ constant, 0 through 10.
     */
    private val rxCounts = AtomicIntegerArray(11)
    // seen-line dedupe (diag: each line logs once)
    private val linesSeen = LinkedHashSet<String>()
    private val online: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile private var onlineGw = emptyMap<String, String>()
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    // The one open line. One at a time.
    @Volatile internal var line: Line? = null

    private fun wasGid(): String = settings.optString("was")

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
            val wifi = MeshChirp.wifiPath(s, this::wifiNear)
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
        val channels = settings.optJSONArray("channels")
        if (channels != null) for (i in 0 until channels.length()) {
            val ch = channels.optJSONObject(i) ?: continue
            val n = ch.optInt("n"); val code = ch.optString("code")
            // Channel 5 with a code gives "ch:5c", without one "ch:5".
            val key = "ch:" + n + if (code.isNotEmpty()) "c" else ""
            nearJson.put(key, JSONObject().put("n",
                table.tuned(ChirpSeal.room(n, code), now, this::wifiNear)))
        }
        stateLog(nearJson, avail, now)
        // aliases for allowed accounts, then for mesh guests not already named
        val alias = JSONObject()
        for ((g, a) in MeshChirp.aliases(allow().map { it.optString("account") },
            table::altOf)) {
            alias.put(g, a)
            if (aliasLogged.add("$g=$a")) logCore("chirp alias $g = $a")
        }
        if (c != null) for ((g, a) in guestAliases(c, now)) {
            // A name for an allowed account wins over a mesh guest name.
            if (!alias.has(g)) {
                alias.put(g, a)
                if (aliasLogged.add("$g=$a")) logCore("chirp alias $g = $a (mesh guest)")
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
            if (now - ask.optLong("at") < ASK_KEEP_MS && !allowed(from) && !blocked(from)) s.put("ask", ask)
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
        logCore("beacon in chirp from ${ep.removePrefix("aw:").take(8)}: $what")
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
        logCore(line)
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
        exec.execute { logCore("press started by $from"); pressNow(target) }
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

    // ---- the tap -------------------------------------------

    // The one button. A press on another target ends the open line and starts one for it
    private fun pressNow(t: JSONObject) {
        val c = app ?: return
        if (!on()) return
        val running = line
        // A press on the row that owns the line is never a switch,
        // unless that line is notavail or cap
        if (running != null && same(running.target, t) && running.state != "notavail" && running.state != "cap") {
            // Already transmitting into the line: one mic, one line
            if (running.holding && mics.runs(running)) {
                logCore("mic already on")
                return
            }
            val n = ChirpHold.repress(running.state, running.route, running.joined)
            if (n == "hold") {
                // Warm join: open the mic now
                running.holding = true
                earlyMic(running)
                return
            }
            running.holding = true
            if (running.notes) {
                running.nPressAt = System.currentTimeMillis()
                logCore("press again on the notes line at ${running.nPressAt}")
            }
            take(running)
            return
        }
        // Any other open line is ended first, keeping the one-line rule.
        if (running != null) endLine(running)
        val kind = t.optString("kind")
        val title = t.optString("title")
        val l = Line(t, kind, title)
        l.holding = true
        // The line is published before any routing, so later identity checks (line === l) treat it
        // as the current line.
        line = l
        emit("chirpIn", JSONObject())
        val now = System.currentTimeMillis()
        if (kind == "channel") {
            logCore("press channel")
            joinChannel(l, now)
            return
        }
        val acc = accounts(t)
        // Every account of the target is a guest: the line stays near only
        l.nearOnly = acc.isNotEmpty() && acc.all { guestNow(it, now).isNotEmpty() }
        val ids = acc.map { resolve(c, it) }
        val allowed = ids.filterNot { blocked(it) }
        val nearOnly = guest() || l.nearOnly
        // The route selector from the target's "route" field
        val wish = t.optString("route")
        l.choice = ChirpRoute.choice(kind, wish)
        l.route = ChirpRoute.pick(
            l.choice,
            MeshChirp.route(allowed, { wifiReady(it, now) != null }, MeshService.online(c), false, nearOnly),
            allowed.map { wifiReady(it, now)?.hops },
            MeshService.online(c), myAccount().isNotEmpty(), nearOnly,
        )

        // The line's id and key, minted up front for every route
        l.id = ChirpSeal.newId()
        l.key = ChirpSeal.newKey()

        // Direct route: a notes line when noteRoute finds recipients
        if (l.route == "near") {
            noteRoute(l, ids, now)?.let {
                l.notes = true; l.noteTo = it
            }
        }
        // Neither near nor net: try a gateway, which turns the line into a notes line
        val gw = if (l.route == "near" || l.route == "net") null else gwRoute(l, ids, now)
        if (gw != null) {
            l.route = "near"
            l.notes = true
            l.viaGw = true
            l.noteTo = gw
        }

        // The press is recorded here
        l.nPressAt = now
        // A near route without notes to an "h:" account waits for its card
        val halfOpen = l.route == "near" && !l.notes && ids.any { it.startsWith("h:") }
        logCore(
            "press $kind route ${if (l.notes) (if (l.viaGw) "notes via a gateway" else "notes") else l.route}" +
                (if (l.choice != "auto") " (${l.choice})" else "") +
                (if (l.notes) " at $now, no data path requested" else ""),
        )
        tell()
        if (l.route == "near" && l.notes) {
            earlyMic(l)
            noteOpen(l, ids, now)
            connectBeeps(l)
            return
        }
        if (halfOpen) {
            cardWait(l, acc, now)
            connectBeeps(l)
            return
        }
        if (l.route == "net") {
            netOpen(l, ids)
            return
        }
        notAvail(l, whyNot(l, ids, now))
    }

    // Why the line found no route: the choice, whether every account is
    // blocked, and the mesh state
    private fun whyNot(l: Line, acc: List<String>, now: Long): String {
        return ChirpRoute.whyNot(l.choice, acc.isNotEmpty() && acc.all { blocked(it) }, awareLine())
    }

    // The Wi-Fi Aware state behind a failed near route, "" without a context
    private fun awareLine(): String {
        val c = app ?: return ""
        return ChirpRoute.awareLine(
            MeshAware.supported(c), MeshAware.available(c),
            MeshCore.healLine == "stuck",
            MeshAware.sendStuck() || MeshCore.healLine == "healing",
            MeshStore.get(c).on,
        )
    }

    // Whether the endpoint's direct Wi-Fi leg works
    private fun wifiTo(ep: String): Boolean = MeshCore.chirpWifi(ep)

    // Whether the endpoint is reached over Wi-Fi
    internal fun wifiNear(ep: String): Boolean = MeshCore.chirpReach(ep) == "wifi"

    private fun wifiReady(acct: String, now: Long): MeshChirp.Seen? {
        val seen = seenOf(acct, now) ?: return null
        return seen.takeIf { MeshChirp.wifiPath(it, this::wifiNear) }
    }

    // Mouse up and cancel
    private fun releaseNow() {
        val l = line
        if (l == null) {
            // No open line: still stop any running mic
            if (mics.stop(null)) logCore("mic off (release)")
            return
        }
        val was = l.holding
        l.holding = false
        micOff(l, "release")
        if (mics.stop(null)) logCore("mic off (release)")
        // The floor is freed only when this press was holding and the line was talking. A release
        // with nothing held sends nothing.
        if (!was || l.state != "talking") return
        if (l.route == "net") l.ws?.send("{\"t\":\"free\"}")
        else { floor(l, "free"); openLine(l) }
        tell()
    }

    private fun take(l: Line) {
        if (l.route == "net") { l.ws?.send("{\"t\":\"take\"}"); return }
        // A listening line: someone else holds the floor
        if (l.state == "listening") { ChirpAudio.tone(app!!, "busy"); return }
        floor(l, "take")
        talkNow(l)
    }

    // ---- the internet route (view, api/chirp/*) ------------------------

    private fun wss(): String = (app?.let { PageCore.view(it) } ?: "https://view.service.example")
        .replaceFirst("https://", "wss://")

    private fun headers(): Map<String, String> {
        val c = app
        // If the cookie lookup throws, the Cookie header is sent empty.
        val cookie = try { CookieManager.getInstance().getCookie(c?.let { PageCore.view(it) }) } catch (_: Exception) { null }
        return mapOf("Cookie" to cookie.orEmpty(), "Origin" to "https://app.vendor.example", "User-Agent" to "Walkie/1 (Android) Chirp")
    }

    private fun netOpen(l: Line, acc: List<String>) {
        val c = app ?: return
        val emails = l.target.optJSONArray("emails")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
        // The line key wrapped to each member's device key; members without
        // a key or an account are skipped
        val keys = JSONArray()
        membersKeys(c, emails)?.optJSONArray("members")?.let { a ->
            for (i in 0 until a.length()) {
                val m = a.optJSONObject(i) ?: continue
                val dev = m.optString("public_key"); val acct = m.optString("account_id")
                if (dev.isEmpty() || acct.isEmpty()) continue
                try {
                    // l.key was minted on press, before routing, so it is set here. A failed wrap
                    // silently leaves this member out of keys.
                    val lw = ChirpSeal.wrap(dev, acct, "chirp:${l.id}", l.key!!)
                    keys.put(JSONObject().put("account", acct).put("key_id", lw.keyId)
                        .put("wrapped", JSONObject().put("epk", lw.epk).put("iv", lw.iv).put("ct", lw.ct)))
                } catch (_: Exception) {}
                // The same key wrapped to the member's gid too
                val g = gidOf(acct).takeIf { it.isNotEmpty() } ?: continue
                try {
                    val lw = ChirpSeal.wrap(dev, g, "chirp:${l.id}", l.key!!)
                    keys.put(JSONObject().put("account", g).put("key_id", lw.keyId)
                        .put("wrapped", JSONObject().put("epk", lw.epk).put("iv", lw.iv).put("ct", lw.ct)))
                } catch (_: Exception) {}
            }
        }
        // Accounts not covered yet get the line key wrapped to their
        // mesh-known device key
        val covered = (0 until keys.length()).map { keys.optJSONObject(it)?.optString("account").orEmpty() }.toSet()
        val store = MeshStore.get(c)
        acc.forEach { a -> if (a !in covered) { val peer = store.peer(a); if (peer != null) try {
            val lw = ChirpSeal.wrap(peer.publicKey, a, "chirp:${l.id}", l.key!!)
            keys.put(JSONObject().put("account", a).put("key_id", lw.keyId)
                .put("wrapped", JSONObject().put("epk", lw.epk).put("iv", lw.iv).put("ct", lw.ct)))
        } catch (_: Exception) {} } }
        // "c2" advertises codec2 support
        val body = JSONObject().put("line", l.id).put("keys", keys)
            .apply { if (ChirpCodec2.available) put("c2", true) }
        ((l.target.optString("conv").takeIf { it.isNotEmpty() }?.let { body.put("conv", it) }) ?: body.put("to", JSONArray(acc)))
        val r = PageCore.http(c, "POST", PageCore.view(c) + "/api/chirp/line", body.toString(), 5000)
        // The POST blocks for up to 5 s. If another press or a release replaced or ended this line
        // meanwhile, the reply is dropped, so a stale line is never marked unavailable or joined.
        if (line !== l) return
        val avail = r.json?.optJSONArray("available")
        // A non-200 status, a missing list or an empty list all end the line as not available.
        if (r.status != 200 || avail == null || avail.length() == 0) { notAvail(l, "internet: none available"); return }
        l.avail = (0 until avail.length()).map { avail.optString(it) }.toHashSet()
        // Who carries the line: the first gateway's name, for the log
        r.json!!.optJSONObject("gw")?.let { g ->
            g.keys().asSequence().firstOrNull()?.let { id ->
                val name = g.optString(id); l.gw = if (name.isEmpty()) "a phone" else name
                l.c2 = r.json!!.optBoolean("c2", false)
                logCore("internet line through the gateway " + if (l.c2) "(codec2 notes)" else "")
                tell()
            }
        }
        val url = r.json!!.optString("url")
        room(l, url)
        // No join in time means not available; a gateway line waits longer
        l.timer = exec.schedule(Runnable {
            if (line === l && !l.joined) {
                notAvail(l, "no join")
            }
        }, if (l.gw.isNotEmpty()) 10_000L else JOIN_WAIT_MS, TimeUnit.MILLISECONDS)
    }

    // ==== channels ====

    /** Tune into a channel: nearby when anyone is already tuned in around us (or the relay
     *  can't be used), otherwise through the internet relay. */
    private fun joinChannel(line: Line, now: Long) {
        val app = app ?: return
        val n = line.target.optInt("n")
        val code = line.target.optString("code")
        line.id = ChirpSeal.room(n, code)
        line.room = line.id
        line.key = ChirpSeal.channelKey(n, code)
        // An empty code, another account tuned in nearby, MeshService reporting offline, or guest
        // use all keep the channel on the mesh.
        line.route = if (code.isEmpty()
            || table.tuned(line.room, now, this::wifiNear) > 0
            || !MeshService.online(app) || guest()) "near" else "net"
        if (line.route == "near") {
            line.notes = ChirpCodec2.available
            line.state = "open"
            // Other accounts tuned to the room, plus one for this device.
            line.n = table.tuned(line.room, now, this::wifiNear) + 1
            beacon()
            if (line.holding) {
                take(line)
            }
            tell()
            return
        }
        val resp = PageCore.http(app, "POST", PageCore.view(app) + "/api/chirp/channel",
            JSONObject().put("room", line.room).toString(), 5000)
        // The HTTP call blocks, so the line may have been ended or replaced meanwhile; a stale
        // answer is dropped.
        if (ChirpCore.line !== line) return
        if (resp.status != 200) {
            resp.json?.optString("message")?.takeIf { it.isNotEmpty() }?.let {
                emit("chirpToast", JSONObject().put("message", it))
            }
            notAvail(line, "internet: channel refused")
            return
        }
        line.state = "open"
        // The relay's count plus one for this device.
        line.n = resp.json!!.optInt("n") + 1
        room(line, resp.json!!.optString("url"))
        tell()
    }

    private fun room(line: Line, url: String) {
        line.ws = ChirpSocket(wss() + url, headers(), RoomListener(line)).connect()
    }

    /** A control frame from the relay for [line]. */
    internal fun ctrl(line: Line, d: JSONObject) {
        if (ChirpCore.line !== line) return
        val me = myAccount()
        when (d.optString("t")) {
            "go" -> {
                line.go = true
                line.opus = d.optBoolean("opus", true)
                if (!line.holding) {
                    // let go before the relay answered: hand the floor straight back
                    line.ws?.send("{\"t\":\"free\"}")
                    return
                }
                // Talking starts only once a callee has joined, or on a channel or incoming line;
                // otherwise "join" or "hello" starts it later.
                if (line.joined || line.kind == "channel" || line.incoming) {
                    talkNow(line)
                }
            }
            "end" -> {
                endLine(line)
                return
            }
            "busy" -> ChirpAudio.tone(app!!, "busy")
            "free" -> {
                if (d.optString("who") == me) {
                    if (d.has("reason")) {
                        ChirpAudio.tone(app!!, "chirp")
                    }
                    // A "reason" means the floor was taken away, so it is logged as "limit" with a
                    // tone; without one it is a plain release.
                    micOff(line, if (d.has("reason")) "limit" else "release")
                }
                // Runs for any "free", including a release by someone else.
                openLine(line)
            }
            "join" -> {
                logCore("join received (internet)")
                line.n = d.optInt("n")
                line.here.add(d.optString("who"))
                line.joined = true
                if (line.state == "connecting" && line.go) {
                    talkNow(line)
                }
            }
            "error" -> {
                micOff(line, "cap")
                line.state = "cap"
                emit("chirpToast", JSONObject().put("message", d.optString("message")))
                ChirpAudio.tone(app!!, "bonk")
            }
            "floor" -> {
                val who = d.optString("who")
                val name = d.optString("name").ifEmpty { nameOf(d.optString("who"), line.title) }
                line.talker = who to name
                line.state = "listening"
                // Kept from the first "floor" only, so later talkers don't reset it.
                if (line.started == 0L) {
                    line.started = System.currentTimeMillis()
                }
                line.heard = true
                playerOn(line)
                if (sound()) {
                    ChirpAudio.tone(app!!, "chirp")
                }
            }
            "hello" -> {
                line.n = d.optInt("n")
                d.optJSONArray("who")?.let { who ->
                    for (i in 0 until who.length()) {
                        line.here.add(who.optString(i))
                    }
                }
                if (line.kind != "channel" && !line.joined && ChirpRoute.joinedAtHello(line.here, me)) {
                    logCore("join received (internet, already there)")
                    line.joined = true
                    if (line.state == "connecting" && line.go) {
                        talkNow(line)
                    }
                }
                val floor = d.optJSONObject("floor")
                // A floor held by this account is not shown as someone else talking.
                if (floor != null && floor.optString("who") != me) {
                    line.talker = floor.optString("who") to floor.optString("name")
                    line.state = "listening"
                    playerOn(line)
                }
            }
            "leave" -> {
                line.n = d.optInt("n")
                line.here.remove(d.optString("who"))
            }
        }
        tell()
    }

    // ==== nearby notes ====

    /** Display name of the mesh neighbour at endpoint [ep], or "" when unknown. */
    private fun neighbourName(ep: String): String {
        val peer = MeshCore.chirpNeighbours().firstOrNull { it.first == ep }?.second ?: return ""
        return peer.name.ifEmpty { if (peer.username.isNotEmpty()) "@" + peer.username else "" }
    }

    private fun myCard(): JSONObject? = app?.let { MeshStore.get(it).card() }

    /** Move the line on to the next WiFi Aware gateway not tried yet. */
    private fun nextGateway(line: Line): Boolean {
        // Targets already tried are skipped, so each gateway is used at most once per line.
        line.gwSkip.addAll(line.noteTo)
        val now = System.currentTimeMillis()
        val seen = table.gateways(now).firstOrNull {
            it.via.startsWith("aw:")
                && !line.gwSkip.contains(it.via.removePrefix("aw:"))
                && MeshAware.noteReady(it.via.removePrefix("aw:"))
        } ?: return false
        line.noteTo = listOf(seen.via.removePrefix("aw:"))
        line.openAt = now
        // The 10 s join window restarts for the new gateway.
        line.timer?.cancel(false)
        line.timer = exec.schedule(Runnable {
            if (ChirpCore.line === line && !line.joined) {
                notAvail(line, "no join")
            }
        }, 10_000L, TimeUnit.MILLISECONDS)
        return true
    }

    /** Poll until the callees' cards arrive over WiFi Aware, then open the line as notes;
     *  gives up after 10 s. */
    private fun cardWait(line: Line, acc0: List<String>, since: Long) {
        val app = app ?: return
        val now = System.currentTimeMillis()
        val acc = acc0.map { resolve(app, it) }
        // The cards are asked for only on the first poll, before it marks the line as waiting.
        if (!line.wifiWait) {
            wantHeard(acc, "press")
            logCore("chirp press: card asked over the wifi aware link (no bluetooth)")
        }
        if (!line.wifiWait) {
            line.wifiWait = true
            tell()
        }
        // While any callee still resolves to an "h:" id, no note route is tried.
        if (acc.none { it.startsWith("h:") }) {
            val to = noteRoute(line, acc, now)
            if (to != null) {
                line.wifiWait = false
                line.notes = true
                line.noteTo = to
                tell()
                earlyMic(line)
                noteOpen(line, acc, now)
                return
            }
        }
        // Polls every 200 ms and gives up 10 s after since, about 50 polls.
        if (now - since >= 10_000L) {
            line.wifiWait = false
            notAvail(line, whyNot(line, acc, now))
            return
        }
        exec.schedule(Runnable {
            // Polling stops once the line is replaced or has left "connecting".
            if (ChirpCore.line === line && line.state == "connecting") {
                cardWait(line, acc0, since)
            }
        }, 200L, TimeUnit.MILLISECONDS)
    }

    /** WiFi Aware peers toward the channel's room that can take notes right now. */
    private fun channelTo(line: Line): List<String> =
        table.toward(line.room, System.currentTimeMillis())
            .filter { it.startsWith("aw:") }
            .map { it.removePrefix("aw:") }
            .filter { MeshAware.noteReady(it) }

    private fun noteTargets(line: Line): List<String> =
        if (line.kind == "channel") channelTo(line) else line.noteTo

    /** Send the line-open as notes, carrying the line key wrapped for each callee. */
    private fun noteOpen(line: Line, acc: List<String>, now: Long) {
        val app = app ?: return
        val store = MeshStore.get(app)
        val keys = JSONArray()
        val to = ArrayList<String>()
        for (account in acc) {
            // Callees with no stored peer are skipped without a reason.
            val peer = store.peer(account) ?: continue
            try {
                val wrapped = ChirpSeal.wrap(peer.publicKey, account, "chirp:" + line.id, line.key!!)
                keys.put(JSONObject().put("to", MeshChirp.idOf(account)).put("key_id", wrapped.keyId)
                    .put("epk", wrapped.epk).put("iv", wrapped.iv).put("ct", wrapped.ct))
                to.add(MeshChirp.idOf(account))
            } catch (e: Exception) {
                // a callee whose key can't be wrapped is left out
            }
        }
        // With no callee left to receive the key, the line fails with a reason.
        if (to.isEmpty()) {
            notAvail(line, whyNot(line, acc, now))
            return
        }
        line.to = to
        val seen = table.get(to[0], now)
        var link = "wifi"
        if (seen != null) {
            line.hop = seen.hops
            line.via = if (seen.hops > 0) neighbourName(seen.via) else ""
            // The link is "wifi" only for a direct peer, or an unknown one reached without a
            // gateway.
            if (seen.hops != 0) {
                link = ""
            }
        } else {
            line.hop = 0
            line.via = ""
            if (line.viaGw) {
                link = ""
            }
        }
        line.link = link
        // Group or multi-target lines ask for group mode for the next 60 s.
        if (line.kind == "group" || line.noteTo.size > 1) {
            MeshAware.groupOn(now + 60_000L)
        }
        val open = floorFrame(line, "take", keys)
        line.openAt = System.currentTimeMillis()
        if (line.viaGw) {
            gwAsk(app, open)
        }
        dedupe.first(open)
        logCore("line-open sent as notes " + noteSend(line, open) + " (no data path requested)")
        // Resent every 1.5 s while connecting and MeshChirp.reopen allows it; otherwise the task
        // cancels itself.
        line.reopen = exec.scheduleAtFixedRate({
            if (ChirpCore.line === line && line.state == "connecting"
                && MeshChirp.reopen(line.joined, System.currentTimeMillis() - line.openAt, 10_000L)) {
                logCore("line-open resent as notes " + noteSend(line, open))
            } else {
                line.reopen?.cancel(false)
            }
        }, ChirpNote.REOPEN_MS, ChirpNote.REOPEN_MS, TimeUnit.MILLISECONDS)
        line.timer = exec.schedule(Runnable {
            if (ChirpCore.line === line && !line.joined) {
                notAvail(line, "no join")
            }
        }, JOIN_WAIT_NEAR_MS, TimeUnit.MILLISECONDS)
        // Still connecting after 3 s: netFallback is given the time since the open was sent.
        exec.schedule(Runnable {
            if (ChirpCore.line === line && line.state == "connecting") {
                netFallback(line, acc, System.currentTimeMillis() - line.openAt)
            }
        }, 3000L, TimeUnit.MILLISECONDS)
    }

    private fun noteSend(line: Line, o: JSONObject): String {
        var sent = 0
        for (to in noteTargets(line)) {
            // noteCtl results are summed, so one reachable target counts as sent.
            sent += MeshAware.noteCtl(to, o)
        }
        return if (sent > 0) "notes ok ($sent)" else "notes failed"
    }

    /** Mark a line-open as going through a gateway and sign it so the gateway can vouch for it. */
    private fun gwAsk(c: Context, open: JSONObject) {
        // "gw" stays set even when no signature is added below.
        open.put("gw", true)
        // Without a card in the open, it goes out unsigned.
        val card = open.optJSONObject("card") ?: return
        val sig = MeshSign.sign(JSONObject().put("t", "chirp-gw").put("line", open.optString("line"))
            .put("who", open.optString("who")).put("at", open.optLong("at"))
            .put("to", open.optJSONArray("to")).put("from", card))
            .optString("esig").takeIf { it.isNotEmpty() }
        if (sig == null) {
            logCore("gateway line-open: not signed (no signing key)")
            return
        }
        open.put("gsig", sig)
    }

    /** A voice note arrived: relay it onward, then play it on the live line or keep it early. */
    private fun voiceIn(voice: ChirpNote.Voice, from: String?, at: Long, bytes: ByteArray) {
        if (!on()) return
        // Only a note the gateway does not take is passed on to the next hops chosen by noteRelay.
        if (!ChirpGateway.voiceIn(voice)) {
            for (next in noteRelay.voice(voice.line, voice.seq, voice.t, from?.let { MeshChirp.awId(it) }, at)) {
                MeshAware.noteVoice(next.removePrefix("aw:"), bytes)
            }
        }
        val current = ChirpCore.line
        // Played only when the current line is on notes and has this id; anything else is counted
        // and kept by early.
        if (current != null && current.notes && current.id == voice.line) {
            voiceNote(current, voice, at)
            return
        }
        rxCounts.incrementAndGet(R_NOTMINE)
        early(voice.line, bytes, at)
    }

    private fun early(id: String, bytes: ByteArray, at: Long) {
        // Queues are pruned on every arrival. Notes older than 3000 ms go first, and then any line
        // whose queue is now empty is removed.
        earlyNotes.values.forEach { it.removeAll { e -> at - e.stamp > EARLY_MS } }
        earlyNotes.values.removeAll { it.isEmpty() }
        val q = earlyNotes.getOrPut(id) { ArrayList() }
        // Each line holds at most 12 early notes. Any notes after that are dropped, not queued.
        if (q.size < 12) q.add(Early(bytes, at))
        // Keeps at most 8 lines. LinkedHashMap iterates in insertion order, so the line first
        // queued is evicted first. getOrPut on an existing id does not move it.
        while (earlyNotes.size > 8) earlyNotes.remove(earlyNotes.keys.first())
    }
    private fun earlyOn(line: Line) {
        val q = earlyNotes.remove(line.id) ?: return
        val now = System.currentTimeMillis()
        // Only notes still within 3000 ms are played, and in arrival order. The count logged below
        // still includes stale and unparsable ones.
        for (e in q) if (now - e.stamp <= EARLY_MS) {
            val v = ChirpNote.parseVoice(e.bytes) ?: continue
            voiceNote(line, v, e.stamp)
        }
        if (q.isNotEmpty()) logCore("early voice notes played: ${q.size}")
    }
    private fun voiceNote(line: Line, v: ChirpNote.Voice, at: Long) {
        line.inAt = at
        // Receive counter slots: 9 is a muted talker, 8 is no key on the line, and 10 is a note
        // that failed to open.
        if (line.talker?.first?.let { it in muted() } == true) { rxCounts.incrementAndGet(R_MUTED); return }
        val key = line.key ?: run { rxCounts.incrementAndGet(R_NOKEY); return }
        val pcm = ChirpSeal.open(key, line.id, v.seq, v.sealed)
            ?: run { rxCounts.incrementAndGet(R_BADSEAL); return }
        val np = line.notePlayer ?: notePlayerOn(line)
        val r = np?.put(v.seq, pcm)
        // Only "ok" and "late" count as heard. The seq range and delay below are updated for every
        // note that opened.
        if (r == "ok" || r == "late") line.nIn++
        if (line.nLow < 0 || v.seq < line.nLow) line.nLow = v.seq
        if (v.seq > line.nHigh) line.nHigh = v.seq
        line.nDelay.add(at - v.t)
        logCore("voice note in seq ${ChirpSeq.rel(v.seq, line.nLow)} at $at, talker clock ${v.t}, ${r ?: "no player"}")
    }
    private fun notePlayerOn(line: Line): ChirpAudio.NotePlayer? {
        val a = app ?: return null
        line.notePlayer?.let { return it }
        return ChirpAudio.NotePlayer(a, { lvl ->
            emit("chirpLevel", JSONObject().put("level", lvl.toDouble()))
        }, {
            logCore("first sound at ${System.currentTimeMillis()}")
        }).also { line.notePlayer = it; it.start() }
    }
    private fun noteHeardLog(line: Line, why: String) {
        if (!line.notes || line.nIn == 0) return
        // With nLow 5 and nHigh 14, exp is 10. If nIn is 8, loss is 20%. When duplicates push nIn
        // above exp, loss is clamped at 0.
        val exp = (line.nHigh - line.nLow + 1).coerceAtLeast(1)
        val loss = (exp - line.nIn).coerceAtLeast(0) * 100.0 / exp
        val gaps = line.nDelay.sorted()
        // nDelay is non-empty here because it is filled alongside nIn and reset with it. For an
        // even count this takes the upper middle.
        val med = gaps[gaps.size / 2]; val worst = gaps.last()
        val lp = line.notePlayer?.jitter
        val seen = line.to.firstOrNull()?.let { table.get(it, System.currentTimeMillis()) }
        logCore("notes heard ${line.nIn} of $exp (loss ${"%.0f".format(loss)}%), clock gap median $med ms worst $worst ms, late ${lp?.late ?: 0}, buffer ${lp?.bufMs ?: 0} ms, their beacon ${if (seen == null) "not heard" else "${(System.currentTimeMillis() - seen.at) / 1000} s ago"}, send queue ${if (MeshAware.sendStuck()) "stuck" else "moving"}, hops ${line.hop}${if (line.gw.isNotEmpty()) ", through a gateway" else ""} ($why)")
        // Resets so the next log covers only notes after this one.
        line.nIn = 0; line.nLow = -1; line.nHigh = -1; line.nDelay.clear()
    }
    private fun noteSentLog(line: Line, why: String) {
        if (!line.notes || line.nMade == 0) return
        val s = MeshAware.noteStats()
        val seen = line.to.firstOrNull()?.let { table.get(it, System.currentTimeMillis()) }
        logCore("notes sent: made ${line.nMade}, handed to android ${s[0]}, android sent ${s[1]}, failed ${s[2]}, dropped late ${s[3]}, no way ${line.nNoWay}, press at ${line.nPressAt}, their beacon ${if (seen == null) "not heard" else "${(System.currentTimeMillis() - seen.at) / 1000} s ago"}, send queue ${if (MeshAware.sendStuck()) "stuck" else "moving"}, no data path requested ($why)")
        line.nMade = 0; line.nNoWay = 0
    }
    /** Move the line over to the internet when the mesh can't carry it. */
    private fun netFallback(line: Line, acc: List<String>, waited: Long): Boolean {
        val a = app ?: return false
        if (!ChirpRoute.fallback(line.choice)) return false
        if (!MeshFastLink.chirpFallback(line.route, line.joined, waited,
                MeshService.online(a), myAccount().isNotEmpty(),
                guest() || line.nearOnly, line.kind == "channel", line.fellBack)) {
            return false
        }
        // Set before reopening so the fallback check sees it already happened.
        line.fellBack = true
        logCore("chirp fallback to internet")
        line.timer?.cancel(false); line.reopen?.cancel(false); line.route = "net"
        // The internet line gets a fresh id and key rather than reusing the mesh ones.
        line.id = ChirpSeal.newId(); line.key = ChirpSeal.newKey(); line.notes = false; earlyOff(line, "internet")
        tell(); netOpen(line, acc)
        return true
    }

    private fun sent(how: String) = how.ifEmpty { "(no link)" }
    /** Send a floor frame on the line, marking it as already seen here. */
    private fun floor(line: Line, op: String, keys: JSONArray? = null) {
        val f = floorFrame(line, op, keys)
        // Recording our own frame lets an echo of it from the mesh be recognised as seen.
        dedupe.first(f)
        sendOn(line, f)
    }

    private fun floorFrame(line: Line, op: String, keys: JSONArray? = null): JSONObject {
        val now = System.currentTimeMillis()
        line.floorAt = now
        val f = JSONObject().put("t", "chirp-floor").put("line", line.id).put("who", myId())
            .put("op", op).put("at", now).put("hop", 0)
        // A frame names either a room or a recipient list, never both.
        if (line.room.isNotEmpty()) f.put("room", line.room) else f.put("to", JSONArray(line.to))
        if (line.notes && line.to.size > 1) {
            // Lists recipients heard at zero hops, only for multi-recipient note lines.
            val dr = line.to.filter { table.get(it, now)?.hops == 0 }
            if (dr.isNotEmpty()) f.put("dr", JSONArray(dr))
        }
        if (keys != null) {
            f.put("keys", keys)
            // Name the conversation this call belongs to, if there is one.
            line.target.optString("conv").takeIf { it.isNotEmpty() }?.let { f.put("conv", it) }
        }
        if (op == "take") myCard()?.let {
            // On note lines the card is copied without "art". The copy leaves the stored card
            // untouched.
            f.put("card", it.optJSONObject("card")?.let { c -> if (line.notes) JSONObject(c.toString()).apply { remove("art") } else c })
                .put("sig", it.optString("sig"))
        }
        return f
    }
    private fun send(o: JSONObject, from: String?) =
        MeshChirp.targets(table, o, from, System.currentTimeMillis())
            .map { MeshCore.chirpSendHow(it, o) }.filter { it.isNotEmpty() }.joinToString("; ")

    /** Notes take their own path. Direct-only lines without a room go only to recipients
        heard directly (no hops); everything else goes to the mesh targets. */
    private fun sendOn(line: Line, o: JSONObject): String {
        if (line.notes) return noteSend(line, o)
        if (ChirpRoute.directOnly(line.choice) && line.room.isEmpty()) {
            val now = System.currentTimeMillis()
            // Recipients not heard directly are skipped. toSet sends once per shared via. With no
            // direct recipient the result is empty.
            val tos = line.to.mapNotNull { table.get(it, now)?.let { e -> if (e.hops == 0) e.via else null } }.toSet()
            return tos.map { MeshCore.chirpSendHow(it, o) }.filter { it.isNotEmpty() }.joinToString("; ")
        }
        return send(o, null)
    }

    private fun myShownName(): String {
        val c = myCard()?.optJSONObject("card") ?: return "" // name, else @username
        return c.optString("name").ifEmpty { c.optString("username").let { if (it.isEmpty()) "" else "@$it" } }
    }
    private fun heardKey(c: Context, who: String): String =
        MeshStore.get(c).peers().firstOrNull { MeshChirp.idOf(it.first.id) == who }?.first?.id ?: "h:$who"

    /** Map an account to the key it is reached by: a heard peer, a guest, or a signed-up account with the same mesh id. */
    private fun resolve(c: Context, acct: String): String {
        if (acct.startsWith("h:")) return heardKey(c, MeshChirp.idOf(acct))
        guestNow(acct, System.currentTimeMillis()).takeIf { it.isNotEmpty() }?.let { return it }
        return signedUp(c, acct) ?: acct
    }
    private fun signedUp(c: Context, acct: String): String? {
        val h = table.altOf(MeshChirp.idOf(acct)) ?: return null
        val s = MeshStore.get(c)
        for (cand in allow().map { it.optString("account") } + s.peers().map { it.first.id })
            // A candidate must differ from acct, share the alternate mesh id, and be a stored
            // peer.
            if (cand.isNotEmpty() && cand != acct && MeshChirp.idOf(cand) == h && s.peer(cand) != null) return cand
        return null
    }

    // Maps guest ids and heard keys to allow-listed accounts, and stores the
    // aliases learned on the way.
    private fun guestAliases(c: Context, now: Long): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        val accounts = allow().mapNotNull { it.optString("account").takeIf { a -> a.isNotEmpty() } }
        for (acct in accounts) {
            val guest = gidOf(acct).takeIf { it.isNotEmpty() } ?: continue
            val alt = table.altOf(MeshChirp.idOf(guest))
            when {
                // Without an alt, the guest maps to the account only while the account's own id is
                // absent from the table.
                alt == null -> if (table.get(MeshChirp.idOf(acct), now) == null) {
                    out[guest] = acct
                    MeshStore.get(c).learnAlias(acct, guest)
                }
                // The alt is the account itself, so the alias is learned the other way round.
                alt == MeshChirp.idOf(acct) ->
                    MeshStore.get(c).learnAlias(guest, acct)
                // another allow-listed account behind the alt, else the heard key
                else -> {
                    val direct = accounts.firstOrNull { it != acct && MeshChirp.idOf(it) == alt }
                    if (direct != null) out[acct] = direct else out[heardKey(c, alt)] = acct
                }
            }
        }
        return out
    }

    /** Chirp beacons heard over Wi-Fi Aware, gateways aside: the key each is reached by, its
     *  name, and whether it is a direct neighbour. */
    fun heard(c: Context): List<Triple<String, String, Boolean>> {
        val now = System.currentTimeMillis()
        return table.all(now).filter { it.via.startsWith("aw:") && !MeshChirp.isGw(it.who) }
            .map { Triple(heardKey(c, it.who), it.name, it.hops == 0) }
    }

    // Tells the peers when the heard list has changed.
    private fun heardChanged(c: Context) {
        // Only the first two fields go into the signature, so a change in the Boolean alone is not
        // reported.
        val sig = heard(c).joinToString(",") { "${it.first}=${it.second}" }
        if (sig == heardSig) return
        heardSig = sig
        logCore("nearby heard over wi-fi aware: " + heard(c).size)
        MeshCore.tellPeers(c)
    }

    // Asks the mesh for an endpoint to each heard (`h:`) id not reached over wi-fi aware.
    private fun wantHeard(acc: List<String>, why: String) {
        val now = System.currentTimeMillis()
        for (a in acc) {
            if (a.startsWith("h:")) {
                table.get(MeshChirp.idOf(a), now)?.let { if (!wifiTo(it.via)) MeshCore.chirpWantEp(it.via, why) }
            }
        }
    }

    // Beeps once a second while a near line is still connecting.
    private fun connectBeeps(line: Line) {
        val ctx = app ?: return
        exec.schedule({
            // Rechecked on every tick; once the line is replaced, joined, off "connecting" or not
            // near, no further beep is scheduled and the chain ends.
            if (this.line === line && line.state == "connecting" && !line.joined && line.route == "near") {
                ChirpAudio.beepBeep(ctx)
                connectBeeps(line)
            }
        }, 1000, TimeUnit.MILLISECONDS)
    }

    fun beacons(): Boolean = ready() && MeshCore.active

    // Sends our chirp beacon, then prunes the table and refreshes the heard list.
    private fun beacon() {
        val ctx = app ?: return
        if (!ready() || !MeshCore.active) return
        val line = line.takeIf { it != null && it.kind == "channel" && it.room.isNotEmpty() }
        val chans = if (line != null) listOf(line.room) else emptyList()
        val mine = myAlt()
        // log the ids once per change
        if (mine.isNotEmpty() && idsLogged != "${myAccount()}|${wasGid()}") {
            idsLogged = "${myAccount()}|${wasGid()}"
            logCore("chirp ids ${myAccount()} + ${wasGid()}")
        }
        MeshCore.chirpSend(null, MeshChirp.beacon(myId(), chans, mine, myShownName(), ChirpGateway.ready(ctx)))
        table.prune(System.currentTimeMillis())
        heardChanged(ctx)
        if (!MeshService.online(ctx)) { tell() } else readyWatch()
    }

    // Handles a chirp frame that came in from the mesh on endpoint ep.
    private fun meshIn(ep: String, m: JSONObject, ctx: Context) {
        if (!ep.startsWith("aw:")) {
            if (m.optString("t") == "chirp-here") hereLog(ep, "dropped: not a wi-fi aware endpoint")
            return
        }
        val now = System.currentTimeMillis()
        val me = myId()
        val ids = myIds()
        when (m.optString("t")) {
            "chirp-here" -> {
                if (!on()) { hereLog(ep, "dropped: chirp off here"); return }
                // Size before taking the frame; a change afterwards calls tell(), otherwise
                // readyWatch().
                val before = table.all(now).size
                val fwd = table.take(m, ep, me, now, false)
                if (fwd != null) {
                    // Forwarded to every neighbour except the one it came from, so it is not
                    // echoed back.
                    for ((key, _) in MeshCore.chirpNeighbours()) if (key != ep) MeshCore.chirpSend(key, fwd)
                }
                val id = m.optString("id")
                val kept = table.get(id, now) != null
                hereLog(ep, "id ${id.take(6)}${if (m.optString("alt").isNotEmpty()) " alt ${m.optString("alt").take(6)}" else ""} hop ${m.optInt("hop")}, me ${me.take(6)} -> ${if (kept) "in my table" else "not kept"}, table ${table.all(now).size}")
                if (table.all(now).size != before) tell() else readyWatch()
                heardChanged(ctx)
                return
            }
            "chirp-ack" -> {
                val line = line ?: return
                if (line.id != m.optString("line") || line.state != "talking") return
                val key = line.key ?: return
                val seq = m.optLong("seq")
                // A seal that fails to open, whether it throws or yields null, drops the ack
                // without setting acked, so only a frame sealed with this line's key, "ack|" plus
                // the line id and this seq counts.
                val pt = try { ChirpSeal.open(key, "ack|${line.id}", seq, Base64.getDecoder().decode(m.optString("b"))) } catch (e: Exception) { null }
                    ?: return
                line.acked = true
                val rel = ChirpSeq.rel(seq, line.base)
                // heardSeq only moves forward; rel is taken against line.base, so a late or
                // repeated ack cannot lower it.
                if (rel > line.heardSeq) line.heardSeq = rel
                return
            }
            "chirp", "chirp-floor" -> Unit  // handled below
            else -> return
        }
        val isChirp = m.optString("t") == "chirp"
        val toMe = MeshChirp.toMe(m, ids)
        val inRoom = line?.let { it.kind == "channel" && it.room.isNotEmpty() && it.room == m.optString("room") } == true
        val note = !isChirp && m.optInt(NOTE_MARK) == 1
        // Notes are relayed only with chirp on, never our own (who in ids), and only when
        // addressed to others or to neither us nor our room.
        if (note && on() && m.optString("who") !in ids && (MeshChirp.toOthers(m, ids) || !toMe && !inRoom)) {
            relayNote(ctx, ep, m, ids)
        }
        // Runs before the duplicate check, so repeats are also reported to seen.
        seen(m, toMe || inRoom)
        line?.let { if (it.id == m.optString("line")) it.inAt = now }
        if (isChirp) {
            line?.let {
                if (it.id == m.optString("line") && it.state == "listening") {
                    // Chirps can arrive out of order, so topSeq keeps the highest seq seen.
                    it.topSeq = maxOf(it.topSeq, m.optLong("seq"))
                    it.inEps[ep] = now
                    ackOn(it)
                }
            }
        }
        if (isChirp) {
            rxOn()
            rxCounts.incrementAndGet(R_HEARD)
            rxCounts.incrementAndGet(if (ep.startsWith("aw:")) R_AW else R_BT)
        }
        if (!on()) {
            if (isChirp) rxCounts.incrementAndGet(R_OFF)
            return
        }
        // A repeated frame is dropped, but a repeated line-open ("take" note) for our incoming
        // line gets our stored join frame sent again.
        if (!dedupe.first(m)) {
            if (isChirp) { rxCounts.incrementAndGet(R_DUP); return }
            // a repeated line-open: resend our join
            if (m.optInt(NOTE_MARK) == 1 && m.optString("op") == "take") {
                line?.takeIf { it.notes && it.incoming && it.id == m.optString("line") }
                    ?.joinFrame?.let { resend -> logCore("line-open again: join resent ${noteSend(line!!, resend)}"); return }
            }
            return
        }
        // Age is tracked per line, sender and endpoint; a direct chirp (hop 0) is allowed 2000 ms,
        // a relayed one only 1500 ms.
        if (isChirp && age.old("${m.optString("line")}|${m.optString("who")}|$ep", m.optLong("at"), now,
                if (m.optInt("hop", 0) == 0) MeshChirp.MAX_AGE_NEAR_MS else MeshChirp.MAX_AGE_MS)) {
            rxCounts.incrementAndGet(R_OLD)
            return
        }
        if (!isChirp || !inRoom || wifiTo(ep)) {
            if (!toMe && !inRoom) {
                if (isChirp) rxCounts.incrementAndGet(R_NOTMINE)
            } else mine(m, ep, now)
            // Notes are not forwarded here, since relayNote has already handled them.
            if (!note && MeshChirp.toOthers(m, ids)) {
                MeshChirp.onward(m)?.let { send(it, ep) }
            }
        }
    }

    // Relays a note control frame onward over wi-fi aware, unless the gateway takes it.
    private fun relayNote(ctx: Context, ep: String, m: JSONObject, ids: List<String>) {
        if (ChirpGateway.ctlIn(ctx, ep, m, table, noteRelay, ids)) return
        val fwd = noteRelay.ctl(table, m, ep, System.currentTimeMillis()) ?: return
        val out = fwd.first
        val handed = fwd.second
        out.remove(NOTE_MARK)
        // MeshAware takes the endpoint without its "aw:" prefix.
        for (e in handed) MeshAware.noteCtl(e.removePrefix("aw:"), out)
        if (m.optString("op") == "take") {
            val line = m.optString("line")
            logCore("relayed line-open ${line.take(6)} hop ${out.optInt("hop")} to ${handed.size}")
        }
    }

    // ---- A frame for my line -------------------------------------------------

    private fun mine(o: JSONObject, ep: String, now: Long) {
        val c = app ?: return
        val ln = line
        val id = o.optString("line")
        val who = o.optString("who")
        if (o.optString("t") != "chirp") {
            when (o.optString("op")) {
                "join" -> {
                    if (ln == null || ln.id != id) return
                    // The gateway is only overwritten when this join names one, so a later direct
                    // join keeps an earlier gateway.
                    val gw = o.optString("gwn").ifEmpty { null } // set when it came through a gateway
                    if (gw != null) ln.gw = gw
                    logCore("join received (hops ${o.optInt("hop")}${if (ln.notes) ", notes, at ${System.currentTimeMillis()}" else ""}${if (ln.gw.isNotEmpty()) ", through a gateway" else ""})")
                    ln.joined = true
                    // direct is set by any hop-0 join and is never cleared here.
                    if (o.optInt("hop") == 0) ln.direct = true
                    ln.here.add(who)
                    // They answered: start talking now.
                    if (ln.state == "connecting") talkNow(ln)
                    tell()
                }
                "free" -> {
                    // The talker let the floor go.
                    if (ln == null || ln.id != id) return
                    // Only the current talker can free the floor; a free from anyone else is
                    // ignored.
                    if (ln.talker?.first == who) {
                        noteHeardLog(ln, "free")
                        openLine(ln)
                        tell()
                    }
                }
                "busy" -> {
                    // Notes: the far end is busy while the line is still connecting.
                    if (ln == null || ln.id != id || !ln.notes) return
                    if (ln.state != "connecting") return
                    // A busy gateway: try the next one before giving up.
                    if (o.optInt("gwb", 0) == 1 && ln.viaGw && nextGateway(ln)) {
                        logCore("gateway busy: the line-open goes to the next gateway")
                        return
                    }
                    logCore("busy received (notes)")
                    notAvail(ln, "busy", "busy")
                }
                "na" -> {
                    // The gateway has nobody online for this line.
                    if (ln == null || ln.id != id || !ln.notes) return
                    // A repeated "na" is ignored once the line is already not available.
                    if (ln.state == "notavail") return
                    logCore("not available (gateway: nobody there online)")
                    notAvail(ln, "internet: none available (gateway)")
                }
                "end" -> {
                    if (ln == null || ln.id != id || !ln.notes) return
                    logCore("end received (notes)")
                    endLine(ln, "ended there", false)
                }
                "take" -> {
                    // The sender's card, checked against its signature.
                    val card = MeshCard.check(
                        o.optJSONObject("card"), o.optString("sig"), now)
                    val label = MeshChirp.talkerName(card)
                    if (ln != null && ln.id == id) {
                        // They took the floor on our line: listen.
                        if (ln.notes) exec.execute { if (this.line === ln) earlyOn(ln) }
                        if (ln.state == "talking") {
                            // Both pressed at once: the winner keeps the floor.
                            val win = MeshChirp.winner(
                                MeshChirp.Claim(myId(), ln.floorAt),
                                MeshChirp.Claim(who, o.optLong("at")))
                            // On a tie the winner is decided from both press times; if we win we
                            // keep talking and skip the switch to listening, otherwise our mic
                            // stops and the busy tone plays before we take the far end's floor.
                            if (win.who == myId()) { floor(ln, "take"); return }
                            micOff(ln, "busy")
                            ChirpAudio.tone(c, "busy")
                        }
                        // On a channel the talker shows as @username when it has one, else the
                        // card label; other kinds use the contact name.
                        ln.talker = Pair(who, if (ln.kind == "channel") card
                            ?.username?.takeIf { it.isNotEmpty() }?.let { "@$it" } ?: label
                            else nameOf(card?.id ?: "", label))
                        ln.state = "listening"
                        ln.heard = true
                        // The start time is set by the first take only.
                        if (ln.started == 0L) ln.started = now
                        playerOn(ln)
                        quietWatch(ln)
                        if (sound()) ChirpAudio.tone(c, "chirp")
                        tell()
                        return
                    }
                    // Another live line is only given up for a call that replaces it.
                    if (ln != null && ln.state != "notavail" && ln.state != "cap") {
                        // A live line is kept unless this take replaces it; the take is then
                        // dropped, and a busy reply goes back only for a note that carries a key
                        // for one of our ids.
                        if (!MeshChirp.replaces(ln.incoming, ln.to, who)) {
                            // On notes, tell the caller we are busy.
                            if (o.optInt(NOTE_MARK) == 1 && MeshChirp.keyFor(o.optJSONArray("keys"), myIds()) != null) {
                                val busy = JSONObject().put("t", "chirp-floor").put("line", id)
                                    .put("who", myId()).put("op", "busy").put("at", now)
                                    .put("to", JSONArray().put(who)).put("hop", 0)
                                logCore("busy sent (notes) ${MeshAware.noteCtl(ep.removePrefix("aw:"), busy)}")
                            }
                            return
                        }
                    }
                    if (ln != null && ln.incoming && ln.state != "notavail" && ln.state != "cap")
                        logCore("line replaced (same talker)")
                    if (!ready()) return
                    if (card == null) return
                    val key = MeshChirp.keyFor(o.optJSONArray("keys"), myIds()) ?: return
                    // Not allowed yet: ask the user, unless the sender is blocked.
                    if (!allowed(card.id)) {
                        logCore("not available: ${if (blocked(card.id)) "blocked" else "asked"}")
                        if (!blocked(card.id)) {
                            val asking = JSONObject().put("from", card.id).put("name", card.name)
                                .put("username", card.username).put("guest", card.guest)
                                .put("at", now)
                            ask = asking
                            emit("chirpAsk", asking)
                            ChirpService.asked(c, MeshChirp.talkerName(card).substringBefore(" · "))
                        }
                        return
                    }
                    val key0 = myKey(c) ?: return
                    // A line key addressed to our old guest id opens with that id.
                    val useKey = if (key.optString("to") == myAlt() && myAlt().isNotEmpty()) {
                        PageSeal.Key(wasGid(), key0.kid, key0.d)
                    } else key0
                    val lineKey: ByteArray = try {
                        PageSeal.unwrap(useKey, "chirp:$id", WrappedKey(
                            key.optString("key_id"), key.optString("epk"), key.optString("iv"), key.optString("ct")))
                    } catch (_: Exception) {
                        // Any failure to open the key drops the take; only the old-id attempt is
                        // logged.
                        if (useKey !== key0) logCore("line key to the old guest id did not open")
                        return
                    }
                    // A conversation id makes it a group line, else a line to the person.
                    val cid = o.optString("conv")
                    val json = JSONObject()
                        .put("kind", if (cid.isNotEmpty()) "group" else "person")
                        .put("key", if (cid.isNotEmpty()) "g:$cid" else "p:${card.id}")
                        .put("accounts", JSONArray().put(card.id))
                        .put("title", nameOf(card.id, label)).put("conv", cid)
                    val fresh = Line(json, json.optString("kind"), json.optString("title"))
                    fresh.id = id; fresh.key = lineKey; fresh.route = "near"; fresh.incoming = true
                    fresh.joined = true
                    fresh.to = listOf(who)
                    fresh.talker = Pair(who, nameOf(card.id, label))
                    fresh.state = "listening"; fresh.started = now; fresh.heard = true
                    fresh.inAt = now
                    fresh.hop = o.optInt("hop")
                    // The relay name is set only for a relayed frame and the medium only for a
                    // direct one, so at most one of them is non-empty.
                    fresh.via = if (fresh.hop > 0) neighbourName(ep) else ""
                    fresh.link = if (fresh.hop == 0) MeshCore.chirpMedium(ep) else ""
                    // Sent as a note: answer the same way.
                    if (o.optInt(NOTE_MARK) == 1) {
                        fresh.notes = true
                        fresh.noteTo = listOf(ep.removePrefix("aw:"))
                        fresh.gw = o.optString("gwn") // set when the note came through a gateway
                        // A note through a gateway counts as direct here: hop and relay name are
                        // cleared.
                        if (fresh.gw.isNotEmpty()) { fresh.hop = 0; fresh.via = "" }
                    }
                    // The old line is ended before the new one becomes current, so only one line
                    // is ever live.
                    if (ln != null) endLine(ln)
                    line = fresh
                    // Notes need no data path.
                    if (!fresh.notes) MeshCore.chirpWant(listOf(card.id), "line", true)
                    val join = JSONObject().put("t", "chirp-floor").put("line", id)
                        .put("who", myId()).put("op", "join").put("at", now)
                        .put("to", JSONArray().put(who)).put("hop", 0)
                    // Mark our own join as seen.
                    dedupe.first(join)
                    if (fresh.notes) {
                        fresh.joinFrame = join
                        logCore("join sent as notes ${noteSend(fresh, join)} at $now (no data path requested)")
                    } else {
                        logCore("join sent ${sent(listOf(MeshCore.chirpSendHow(ep, join), send(join, ep)).filter { it.isNotEmpty() }.joinToString("; "))}")
                    }
                    playerOn(fresh)
                    quietWatch(fresh)
                    if (sound()) ChirpAudio.tone(c, "chirp")
                    if (fresh.notes) earlyOn(fresh)
                    incoming(c)
                    tell()
                }
            }
            return
        }
        val ln0 = ln
        // Each early return below bumps one drop counter, so drops can be told apart by reason.
        if (ln0 == null || ln0.id != id) { rxCounts.incrementAndGet(R_NOTMINE); return }
        if (ln0.key == null) { rxCounts.incrementAndGet(R_NOKEY); return } // no key: cannot decrypt
        val talker = ln0.talker
        if (talker?.first != null && talker.first in muted()) {
            rxCounts.incrementAndGet(R_MUTED); return // user muted this talker
        }
        val ct = try { Base64.getDecoder().decode(o.optString("b")) } catch (_: Exception) {
            rxCounts.incrementAndGet(R_BADSEAL); return
        }
        // Path and sequence bookkeeping only happen for a frame that heard accepted; maxOf keeps
        // topSeq from going back on an out-of-order frame.
        if (heard(ln0, who, o.optLong("seq"), ct, o.optInt("c", 0) == 1)) {
            // Remember the path that heard it.
            ln0.inEps[ep] = now
            ln0.topSeq = maxOf(ln0.topSeq, o.optLong("seq"))
            ackOn(ln0)
        }
    }

    // ---- Talking: the mic comes on at the press --------------------------------

    // Starts the mic at the press, before the listener has joined.
    private fun earlyMic(line: Line) {
        val c = app ?: return
        if (line.kind == "channel") return
        if (line.route != "near") return
        if (line.joined) return
        // Stop a capture left running for another line.
        if (mics.running() && !mics.runs(line) && mics.stop(null)) {
            logCore("mic off (stray)")
        }
        // The hold timer starts on the first press only, and never on notes.
        if (!line.early) {
            if (!line.notes) line.hold.start()
        }
        val began = mics.start(line, line.holding) { capture(c, line, true) }
        // The early flag and press time are set only after a capture has really started, so a
        // failed start can be retried on the next press.
        if (began != "start") return
        if (!line.early) {
            line.early = true
            // A positive nPressAt takes precedence over the current time.
            line.pressAt = if (line.nPressAt > 0L) line.nPressAt else System.currentTimeMillis()
        }
        val cap = mics.of(line)
        // On notes the mic starts together with the talk tone.
        if (line.notes && cap != null) {
            startWithTone(c, line, cap)
            logCore("mic on (notes from the press, with the tone)")
        } else {
            cap?.start()
            logCore("mic on (held until the listener joins)")
        }
    }

    private fun capture(c: Context, line: Line, opus: Boolean) = ChirpAudio.Capture(
        c, opus, line.notes || line.c2, { now -> line.micAt = now },
        { plain, level -> frameOut(line, plain); emit("chirpLevel", JSONObject().put("level", level.toDouble())) })

    // Starts the capture and plays the talk tone, muting the capture for the span the tone reports.
    private fun startWithTone(c: Context, line: Line, cap: ChirpAudio.Capture) {
        val tune = ChirpAudio.talkTone(sound())
        // The capture starts first so the tone's mute span has a running capture to apply to;
        // without a tune nothing is muted.
        cap.start()
        if (tune != null) ChirpAudio.toneWarm(c, tune) { from, to -> cap.mute(from, to) }
    }

    /** an early press joined the line: stop waiting, send the held voice
     *  at once, then keep the mic live if still pressed, else release */
    private fun earlyJoined(line: Line) {
        val c = app ?: return
        line.early = false
        line.timer?.cancel(false)
        line.reopen?.cancel(false)
        line.wifiWait = false
        // Still holding means the press is on and the mic runs for this very line; otherwise the
        // held voice goes out and the mic is released.
        val holding = line.holding && mics.runs(line)
        if (holding) {
            line.state = "talking"
            if (line.started == 0L) line.started = System.currentTimeMillis()
            line.talked = true
        }
        line.player?.finish(); line.player = null
        line.notePlayer?.finish(); line.notePlayer = null
        // the talk is open: play the join tone (not on voice-note lines)
        if (!line.notes && ChirpHold.toneOn("join")) ChirpAudio.talkTone(sound())?.let { ChirpAudio.tone(c, it) }
        // the queue goes out now, oldest first, no pacing; later frames
        // stream live
        val dropped = line.hold.dropped
        val sent = line.hold.flush { plain, noted -> frameSend(line, plain, noted) }
        // Each held frame is counted as 100 ms of voice, so 12 frames log as 1200 ms.
        logCore("held voice sent at once: $sent frames (${sent * 100} ms)" +
            if (dropped > 0) ", $dropped oldest dropped" else "")
        if (!holding) {
            // press already gone: release and go back to listening
            line.talked = sent > 0
            if (line.started == 0L && sent > 0) line.started = System.currentTimeMillis()
            micOff(line, "release"); floor(line, "free")
            openLine(line); tell()
            return
        }
        // still pressed: the live mic carries the rest
        logCore("mic on (near)")
        // The 60 s limit counts from the press, not from the join: a press made 45 s ago leaves 15
        // s, and one over 60 s old gives a delay of 0, so the task runs at once.
        line.timer = exec.schedule({
            // The task may run after the line changed or the talk ended, so it acts only while
            // this line is still current, talking and near.
            if (this.line === line && line.state == "talking" && line.route == "near") {
                // 60 s talk limit on the near route, counted from the press
                micOff(line, "limit"); ChirpAudio.tone(c, "chirp")
                floor(line, "free"); openLine(line); tell()
            }
        }, max(0L, PRESS_MAX_MS - (System.currentTimeMillis() - line.pressAt)), TimeUnit.MILLISECONDS)
        tell()
    }

    /** a pressed-early line never opened: drop the queue, close the mic */
    private fun earlyOff(line: Line, why: String) {
        // Nothing to undo when the line is no longer early and the queue is empty.
        if (!line.early && line.hold.size() == 0) return
        line.early = false
        val n = line.hold.drop()
        micOff(line, why)
        if (n > 0) logCore("held voice dropped: $n frames ($why)")
    }

    /** press: start the mic on this line, with the open tone when there is one */
    private fun talkNow(line: Line) {
        val c = app ?: return
        if (line.early) { earlyJoined(line); return }
        // A repeated press while this line's mic runs changes nothing.
        if (line.holding && mics.runs(line)) { logCore("mic already on"); return }
        // stop a mic still running for another line before any new start
        if (mics.running() && !mics.runs(line) && mics.stop(null)) logCore("mic off (stray)")
        if (!line.holding) micOff(line, "release")
        line.timer?.cancel(false)
        line.reopen?.cancel(false)            // a manual press takes over from a reopen
        // The near route always uses opus; other routes only when the line asks for it and the
        // device can.
        val opus = line.route == "near" || (line.opus && ChirpAudio.canOpus)
        val mine = mics.start(line, line.holding) { capture(c, line, opus) }
        // On a failed start, the net route frees the floor over the socket (only once go is set),
        // and other routes free it through floor.
        if (mine != "start") {
            // mic did not come up: release the floor
            if (line.route == "net") { if (line.go) line.ws?.send("""{"t":"free"}""") }
            else floor(line, "free")
            openLine(line); tell()
            return
        }
        line.state = "talking"
        if (line.started == 0L) line.started = System.currentTimeMillis()
        line.talked = true
        line.pressAt = System.currentTimeMillis()
        logCore("mic on (" + line.route + ")")
        line.player?.finish(); line.player = null          // take the radio: stop playback
        line.notePlayer?.finish(); line.notePlayer = null  // and any incoming note
        val burst = {
            // start the capture on the exec thread, if still talking on this line
            exec.execute { if (this.line === line && line.state == "talking") mics.of(line)?.start() }
        }
        val openCue = ChirpAudio.talkTone(sound())
        val cap0 = mics.of(line)
        // use the note talk's press stamp when it is newer
        if (line.pressAt == 0L || line.nPressAt > line.pressAt)
            line.pressAt = line.nPressAt.takeIf { it > 0 } ?: line.pressAt
        // Cleared so the press-to-first-frame latency logs once per press.
        line.micAt = 0; line.firstNoteAt = 0
        if ((line.notes || line.c2) && cap0 != null) {
            exec.execute { if (this.line === line && line.state == "talking") startWithTone(c, line, cap0) }
        }
        else if (openCue != null && cap0 != null) {
            cap0.live = false                        // no frames while the cue plays
            burst()
            ChirpAudio.toneFirst(c, openCue) { cap0.live = true }
        }
        else if (openCue != null) ChirpAudio.toneFirst(c, openCue, burst)
        else burst()
        // talk limit on the near route
        line.timer = exec.schedule({
            if (this.line === line && line.state == "talking" && line.route == "near") {
                micOff(line, "limit"); ChirpAudio.tone(c, "chirp")
                floor(line, "free"); openLine(line); tell()
            }
        }, PRESS_MAX_MS, TimeUnit.MILLISECONDS)
        tell()
    }

    /** this line's mic goes down; flushes the frame and note diagnostics */
    private fun micOff(line: Line, why: String) {
        if (mics.stop(line)) logCore("mic off ($why)")
        fps(line, true)
        noteSentLog(line, why)
    }

    /** roll the frame counters into one diag line (reset each window) */
    private fun fps(line: Line, end: Boolean) {
        val now = System.currentTimeMillis()
        if (line.fN == 0 && line.fHeld == 0) return
        // End forces the line out; otherwise counters roll once per second.
        if (end || now - line.fAt >= 1000) {
            logCore("frames sent ${line.fN}/s (aware ${line.fAware}, fast ${line.fBt}, failed ${line.fFail})" +
                (if (line.fHeld > 0) ", held back ${line.fHeld} (heard up to ${line.heardSeq}, sent ${line.sentSeq})" else "") +
                (if (line.fMoves.isEmpty()) "" else ", " + line.fMoves.joinToString(", ")))
            line.fAt = now; line.fN = 0; line.fAware = 0; line.fBt = 0; line.fFail = 0; line.fHeld = 0
            line.fMoves.clear()
            if (!end) {
                // the stray check rides the same clock: a live mic whose
                // line is gone stops here
                val amOnLine = line === this.line
                // The stray check runs only on the periodic roll, not when the mic goes off.
                if (mics.stray(line, amOnLine, line.state, line.holding) && mics.stop(line)) logCore("mic stopped: stray")
            }
        }
    }

    /** a plain mic frame goes through the hold, which sends or queues it */
    private fun frameOut(line: Line, plain: ByteArray) {
        line.hold.take(plain) { p, noted -> frameSend(line, p, noted) }
    }

    /** seals one frame and sends it: as a voice note in notes mode, as
     *  [4 seq][sealed] over the socket on the net route, else as a chirp
     *  JSON frame. `catchUp` frames skip the send gate */
    private fun frameSend(line: Line, plain: ByteArray, catchUp: Boolean) {
        val k = line.key ?: return
        // Seq moves before any check, so a frame dropped below still uses up its number; the wire
        // sequence is base + seq.
        line.seq++
        val wseq = line.base + line.seq
        val sealed = ChirpSeal.seal(k, line.id, wseq, plain)
        if (line.notes) {
            val blob = ChirpNote.voice(line.id, wseq, System.currentTimeMillis(), sealed)
            // A note over 255 bytes is dropped, not split.
            if (blob.size > 255) { logCore("voice note too big: ${blob.size} bytes"); return }
            line.nMade++
            val hit = noteTargets(line).count { MeshAware.noteVoice(it, blob) }
            if (hit == 0) line.nNoWay++
            if (line.firstNoteAt == 0L) {
                line.firstNoteAt = System.currentTimeMillis()
                val p = line.pressAt.takeIf { it > 0 } ?: line.nPressAt
                logCore("talk start: hold→mic ${if (line.micAt > 0) line.micAt - p else "?"} ms, hold→first note ${line.firstNoteAt - p} ms")
            }
            return
        }
        if (line.route == "net") {
            // codec2: log the press to first frame latency once
            if (line.c2 && line.firstNoteAt == 0L) {
                line.firstNoteAt = System.currentTimeMillis()
                logCore("talk start (internet, codec2): hold→first note ${line.firstNoteAt - line.pressAt} ms")
            }
            val out = ByteArray(4 + sealed.size)
            // Low 32 bits of wseq, most significant byte first: 0x01020304 gives 01 02 03 04.
            out[0] = (wseq ushr 24).toByte(); out[1] = (wseq ushr 16).toByte()
            out[2] = (wseq ushr 8).toByte(); out[3] = wseq.toByte()
            System.arraycopy(sealed, 0, out, 4, sealed.size)
            line.ws?.send(out)
            return
        }
        // other routes: the send gate may hold a frame back
        val now = System.currentTimeMillis()
        // Catch-up frames always pass; others pass only when the gate allows.
        val go = catchUp || MeshChirp.audioGo(line.sentSeq, line.heardSeq, line.acked, line.direct, now, line.sentAt, line.route == "near")
        // A held frame is counted but not sent from here; sentSeq and sentAt stay unchanged.
        if (!go) { line.fHeld++; if (line.fAt == 0L) line.fAt = now; fps(line, false); return }
        line.sentSeq = line.seq
        line.sentAt = now
        val frame = JSONObject().put("t", "chirp").put("line", line.id)
            .put("who", myId()).put("seq", wseq)
            .put("b", Base64.getEncoder().encodeToString(sealed))
            .put("at", System.currentTimeMillis()).put("hop", 0).also {
                if (line.room.isNotEmpty()) it.put("room", line.room) else it.put("to", JSONArray(line.to))
            }
        if (catchUp) frame.put("c", 1)
        // The frame is marked seen before sending, so its echo back from the mesh is dropped.
        dedupe.first(frame)                               // never my own frame back in
        val seen = sendOn(line, frame)
        if (MeshChirp.voiceStops(line.kind, seen)) {
            // no link carried the frame: ask for wifi once
            if (line.why.isEmpty()) {
                // Setting why makes the wifi request fire once per talk, and it runs on the exec
                // thread.
                line.why = "wifi"
                exec.execute { if (this.line === line) needsWifi(line, "mid-talk") }
            }
        } else {
            // The first frame of a window starts the one-second clock.
            if (line.fN == 0 && line.fAt == 0L) line.fAt = System.currentTimeMillis()
            line.fN++
            // which link the frame crossed, from the send status
            when {
                seen.contains("aware ok") -> line.fAware++
                seen.contains("fast ok") -> line.fBt++
                else -> line.fFail++
            }
            val link = when {
                seen.contains("aware ok") -> "aware"
                seen.contains("fast ok")  -> "fast"
                else -> ""
            }
            // note a link change for the next diag line
            if (link.isNotEmpty() && line.fLink.isNotEmpty() && link != line.fLink) {
                // A move to the fast link says whether the aware send failed or aware was absent.
                val why = if (seen.contains("(aware failed)")) "wifi aware send failed" else "wifi aware gone"
                line.fMoves.add(if (link == "fast") "moved to the fast link ($why)" else "moved to wifi aware")
            }
            if (link.isNotEmpty()) line.fLink = link
            fps(line, false)
        }
    }

    /** an incoming sealed frame: open it and hand it to the player */
    internal fun heard(line: Line, who: String, seq: Long, sealed: ByteArray, catchUp: Boolean = false): Boolean {
        // Slot 8 counts frames that arrive before the line has a key.
        val k = line.key ?: run { rxCounts.incrementAndGet(R_NOKEY); return false }       // no keys yet
        // muted talker: ignored
        if (line.talker?.first?.let { it in muted() } == true) { rxCounts.incrementAndGet(9); return false }
        // Frames that do not open with this line's key are counted in slot 10.
        val pt = ChirpSeal.open(k, line.id, seq, sealed) ?: run { rxCounts.incrementAndGet(10); return false }      // does not open with this key
        if (line.c2) {
            // codec2: each note goes to the note player
            val np = line.notePlayer ?: notePlayerOn(line)
            np?.put(seq, pt)
            line.nIn++
            return true
        }
        val p = line.player ?: playerOn(line)
        // Player outcomes feed the counters: dup in slot 5, late in slot 3.
        when (p?.put(who, seq, pt, catchUp)) {
            "dup"  -> rxCounts.incrementAndGet(5)
            "late" -> rxCounts.incrementAndGet(3)
            else   -> { }
        }
        return true
    }

    /** near live lines: every 300 ms, ack the newest heard frame to the
        endpoints heard from in the last 1.5 s */
    private fun ackOn(line: Line) {
        // One ack task per line, only on near live lines.
        if (line.ack != null || line.route != "near" || line.notes) return
        line.ack = exec.scheduleAtFixedRate({
            // The task cancels itself once this line is no longer the current one.
            if (this.line !== line) { line.ack?.cancel(false); return@scheduleAtFixedRate }
            val k = line.key ?: return@scheduleAtFixedRate
            val now = System.currentTimeMillis()
            // inEps holds endpoint to last-heard time; an endpoint heard 1200 ms ago gets the ack,
            // one heard 1600 ms ago does not.
            val targets = line.inEps.filterValues { now - it < MeshChirp.ACK_KEEP_MS }.keys
            if (targets.isEmpty()) return@scheduleAtFixedRate
            // The ack is cumulative: the highest seq heard, sealed with an empty body under its
            // own ack label.
            val cum = line.topSeq
            val ack = MeshChirp.ack(line.id, cum,
                Base64.getEncoder().encodeToString(ChirpSeal.seal(k, "ack|${line.id}", cum, ByteArray(0))), myId())
            for (eid in targets) MeshCore.chirpSendHow(eid, ack)
        }, MeshChirp.ACK_MS, MeshChirp.ACK_MS, TimeUnit.MILLISECONDS)
    }

    /** logs each opened line once (the set keeps at most 64 ids) */
    private fun seen(o: JSONObject, match: Boolean) {
        if (!linesSeen.add(o.optString("line"))) return          // each line once
        // Insertion order makes the first element the oldest, so the 65th id pushes out the
        // earliest one.
        if (linesSeen.size > 64) linesSeen.iterator().let { it.next(); it.remove() }
        val who = o.optString("who")
        logCore("line open from ${who.take(8)} (room match ${if (match) "yes" else "no"})")
    }
  private var rxIdle = 0  // seconds without real audio
  @Synchronized
  private fun rxOn() {
    if (rxTick != null) return
    rxIdle = 0
    rxTick = exec.scheduleAtFixedRate({ rxLog() }, 1000L, 1000L, TimeUnit.MILLISECONDS)
  }

  @Synchronized
  private fun rxLog() {
    val n = rxCounts.length()
    // getAndSet reads and zeroes each counter in one step, so counts that arrive between reads are
    // not lost.
    val p = IntArray(n) { rxCounts.getAndSet(it, 0) }
    val pl = line?.takeIf { it.state == "listening" }?.player
    // The two-element default keeps drops[0] and drops[1] valid when there is no player.
    val drops = pl?.jitter?.take() ?: intArrayOf(0, 0)
    // Nothing counted and no player: count idle seconds, stop the tick after 5
    if (pl == null && p.all { it == 0 }) {
      // With no player, five silent one-second ticks in a row stop the counter.
      if (++rxIdle >= 5) {
        rxTick?.cancel(false)
        rxTick = null
      }
      return
    }
    rxIdle = 0
    logCore("heard " + p[R_HEARD] + "/s (aware " + p[R_AW] + ", bt " +
      p[R_BT] + "), missing " + drops[0] + ", late " + p[R_LATE] +
      ", dropped old " + p[R_OLD] + ", buffer " + (pl?.jitter?.bufferMs() ?: 0) +
      " ms, ran dry " + drops[1] + ", dropped: off " + p[R_OFF] + ", dup " +
      p[R_DUP] + ", old " + p[R_OLD] + ", not my line " +
      p[R_NOTMINE] + ", no key " + p[R_NOKEY] + ", muted " + p[R_MUTED] +
      ", bad seal " + p[R_BADSEAL])
  }

  // ── player / line lifecycle ──
  private fun playerOn(line: Line): ChirpAudio.Player? {
    val c = app ?: return null
    if (line.notes || line.c2) { notePlayerOn(line); return null }
    return line.player ?: ChirpAudio.Player(
      c, if (line.route == "near") ChirpAudio.Jitter.aware() else ChirpAudio.Jitter(),
      onLevel = { emit("chirpLevel", org.json.JSONObject().put("level", it.toFloat())) }
    ).also {
      line.player = it
      it.start()
    }
  }

  /** SILENCE WATCHDOG: checked every second while the line is listening. After 10 s
   *  without audio a channel line reopens; any other line ends. */
  private fun quietWatch(line: Line) {
    // The silence baseline is set only when unset, so a restarted watchdog keeps the earlier
    // last-audio time.
    if (line.inAt == 0L) line.inAt = System.currentTimeMillis()
    line.quiet?.cancel(false)
    line.quiet = exec.scheduleAtFixedRate({
      // The watchdog cancels itself once this line is replaced or stops listening.
      if (this.line !== line || line.state != "listening") { line.quiet?.cancel(false); return@scheduleAtFixedRate }
      if (MeshChirp.silentOver(System.currentTimeMillis(), line.inAt, 10_000L)) {
        line.quiet?.cancel(false)
        logCore("line silent 10 s: closed")
        if (line.kind == "channel") {
          openLine(line)
          tell()
        } else endLine(line, "silent")
      }
    }, 1000L, 1000L, TimeUnit.MILLISECONDS)
  }

  /** OPENS the LINE for a 10 s window; when it runs out, openEnd decides
   *  whether the line ends. */
  private fun openLine(line: Line) {
    line.talker = null
    line.go = false
    line.state = "open"
    line.openUntil = System.currentTimeMillis() + OPEN_LINE_MS
    line.timer?.cancel(false)
    // CHANNEL: no auto-close.
    if (line.kind != "channel") line.timer = exec.schedule({ openEnd(line) }, 10_100L, TimeUnit.MILLISECONDS)
  }

  /** Window end: if the players are still draining, extend it until
   *  their end and check again then; if they are already empty, close now. */
  private fun openEnd(line: Line) {
    // A timer may fire after a newer line took over or the state moved on; it must then do
    // nothing, or it would end the wrong line.
    if (this.line !== line || line.state != "open") return
    // The window may have been pushed later after this timer was set, so a timer that fires early
    // does nothing.
    if (System.currentTimeMillis() < line.openUntil) return
    val rem = (line.player?.jitter?.bufferMs() ?: 0) +
              (line.notePlayer?.jitter?.bufferMs() ?: 0)
    if (rem > 0) {
      line.openUntil = System.currentTimeMillis() + rem
      // Same 100 ms margin as in openLine. With 250 ms still buffered, the next check runs 350 ms
      // later.
      line.timer = exec.schedule({ openEnd(line) }, rem + 100L, TimeUnit.MILLISECONDS)
    } else endLine(line)
  }

  /** Wi-Fi is needed but missing: stops the mic, frees the floor if it was
   *  talking and marks the line not available. */
  private fun needsWifi(line: Line, where: String) {
    if (line.state == "notavail") return
    // The state is read before the teardown, so the floor decision uses the state on entry.
    val wasTalking = line.state == "talking"
    micOff(line, "no wifi")
    // If it WAS talking, return the floor so the channel does not stay captured.
    if (wasTalking) floor(line, "free")
    notAvail(line, "needs wifi ($where)")
  }

  /** Line NOT AVAILABLE: stops the line's timers, mic and socket, plays the tone
   *  and records a missed entry for lines that are not channels. */
  private fun notAvail(line: Line, why: String, tone: String = "bonk") {
    val c = app ?: return
    logCore("not available: $why")
    if (why.startsWith("needs wifi")) line.why = "wifi"
    line.timer?.cancel(false)
    line.reopen?.cancel(false)
    earlyOff(line, "notavail")
    micOff(line, "notavail")
    line.ws?.let {
      it.send("""{"t":"bye"}""")
      it.close()
    }
    line.ws = null
    line.state = "notavail"
    ChirpAudio.tone(c, tone)
    if (line.kind != "channel") addRecent(line.title, "missed", 0)
    tell()
  }

  /** UNIFIED EXIT for a line: stops timers, mic, players and socket, records
   *  the talk in recents and clears the active line. */
  internal fun endLine(line: Line, why: String = "end", tellOther: Boolean = true) {
    // NOTES mode: send the floor "end" so the other side does not stay listening.
    // tellOther=false (remote bye received): nothing is sent back.
    if (line.notes && tellOther && line.joined &&
        line.state != "notavail" && line.state != "cap") {
      val fin = JSONObject().put("t", "chirp-floor").put("line", line.id)
        .put("who", myId()).put("op", "end").put("at", System.currentTimeMillis())
        .put("to", JSONArray(line.to)).put("hop", 0)
      dedupe.first(fin)
      logCore("end sent " + noteSend(line, fin))
    }
    noteHeardLog(line, why)
    if (line.kind == "group" || line.noteTo.size > 1) MeshAware.groupOn(0)
    line.timer?.cancel(false)
    line.reopen?.cancel(false); line.ack?.cancel(false)
    earlyOff(line, why)
    micOff(line, why)
    line.player?.finish(); line.player = null
    line.notePlayer?.finish(); line.notePlayer = null
    line.ws?.let {
      // The field is cleared before bye is sent, so a second teardown of the same line finds null
      // and sends nothing.
      line.ws = null
      it.send("""{"t":"bye"}""")
      it.close()
    }
    // Channels are never recorded. The recorded duration runs from line start to now.
    if (line.started > 0 && (line.talked || line.heard) && line.kind != "channel") addRecent(line.title, "talk", System.currentTimeMillis() - line.started)
    // The active line is cleared only if it is still this one, so ending an older line never drops
    // a newer one.
    if (this.line === line) {
      this.line = null
      app?.let { ChirpService.lineOver(it) }
    }
    // Beacon only for CHANNELS.
    if (line.kind == "channel") beacon()
    tell()
  }

  /** TUNE IN to a channel: ends any other line, makes this the active line,
   *  emits chirpIn and joins the channel. */
  private fun tuneNow(t: JSONObject) {
    if (!on()) return
    val cur = line
    // Tuning to the current target again only refreshes listeners and does not restart the line.
    if (cur != null && same(cur.target, t)) { tell(); return }  // already in it
    if (cur != null) endLine(cur)  // ONE line (another → the old one ends)
    val newLine = Line(t, "channel", t.optString("title"))
    line = newLine
    emit("chirpIn", JSONObject())
    joinChannel(newLine, System.currentTimeMillis())
  }

  /** chirpIn: someone came in for you; the service is told the line's title. */
  private fun incoming(c: Context) {
    emit("chirpIn", JSONObject())
    ChirpService.incoming(c, line?.title ?: "")
  }

  fun start(c: Context) {
    init(c)
    exec.execute {
      // The check runs on the single-thread exec, so repeated start calls schedule one beat only.
      if (ticks != null) return@execute
      ticks = exec.scheduleWithFixedDelay({
        try {
          beacon()
          liveSync()
          // Drop the audio warm-up once it has gone stale.
          if (ChirpAudio.warmStale(System.currentTimeMillis())) ChirpAudio.unwarm()
          // The presence HTTP call (5 s timeout) runs on io, so it never stalls the exec beat.
          ioExecutor.execute { try { poll(false) } catch (e: Exception) {} }
        } catch (e: Exception) { /* a tick does not kill the beat */ }
      }, 0, MeshChirp.BEACON_MS, TimeUnit.MILLISECONDS)
    }
  }
  private fun liveSync() {
    val c = app ?: return
    val want = ChirpService.running && ready() && myAccount().isNotEmpty() && MeshService.online(c)
    val cur = live
    // The live socket exists only while every condition holds. Otherwise it is closed, and an
    // existing socket gets a ping on each 10 s tick.
    if (want && cur == null) live = ChirpSocket(wss() + "/api/chirp/live", headers(), LiveSyncListener()).connect()
    else if (!want && cur != null) { cur.close(); live = null }
    else cur?.send("ping")
  }
  fun stop() {
    exec.execute {
      ticks?.cancel(false); ticks = null
      live?.close(); live = null
      line?.let { endLine(it, "off") }
      // The line is logged only when stop reports that a mic was running.
      if (mics.stop(null)) logCore("mic off (off)")
    }
  }

  /** Presence poll for the allowed accounts (at most every 20 s unless forced).
   *  The online set is only updated when it CHANGES. */
  @Synchronized
  fun poll(force: Boolean) {
    val c = app ?: return
    val now = System.currentTimeMillis()
    // Without force, calls within 20 s of the last poll are skipped. With force, the poll always
    // runs and resets the clock.
    if (!force && now - pollAt < POLL_MS) return
    pollAt = now
    // At most 100 accounts go into the query string.
    val accs = allow().mapNotNull { it.optString("account").takeIf { a -> a.isNotEmpty() } }.take(100)
    if (accs.isEmpty() || !MeshService.online(c) || myAccount().isEmpty()) {
      // The online set is only changed on exec, even though poll runs on io.
      exec.execute { if (online.isNotEmpty()) { online.clear(); tell() } }
      return
    }
    // c=1 only when the local codec is available.
    val resp = PageCore.http(c, "GET",
      PageCore.view(c) + "/api/chirp/presence?" + (if (ChirpCodec2.available) "c=1&" else "") +
      "ids=" + java.net.URLEncoder.encode(accs.joinToString(","), "UTF-8"), null, 5000)
    val json = resp.json ?: return
    val arr = json.optJSONArray("available") ?: return
    val set = (0 until arr.length()).map { arr.optString(it) }.toSet()
    // Optional "gw" object, read as a string map; empty when absent.
    val gw = json.optJSONObject("gw")?.let { o -> buildMap { for (k in o.keys()) put(k, o.optString(k)) } } ?: emptyMap()
    // Listeners are told only when the set or the gw map actually differs.
    exec.execute { if (set != online || gw != onlineGw) { online.clear(); online.addAll(set); onlineGw = gw; tell() } }
  }

    /** Takes an incoming network line, unless a live line is already up. */
    internal fun netIncoming(d: JSONObject) {
        val app = app ?: return
        if (!ready()) return
        val current = line
        // Only a line in "notavail" or "cap" may be replaced; any other live line makes the
        // incoming offer be dropped.
        if (current != null && current.state != "notavail" && current.state != "cap") return
        val key = PageKey.load(app) ?: return
        val wrapped = WrappedKey.fromJson(d.optJSONObject("key")) ?: return
        val lineId = d.optString("line")
        val lineKey = try {
            // The line key is unwrapped under the context "chirp:<line id>", so a key wrapped for
            // another line fails here, and the offer is dropped without ending the current line.
            PageSeal.unwrap(key, "chirp:$lineId", wrapped)
        } catch (e: Exception) {
            return
        }
        val from = d.optString("from")
        val conv = d.optString("conv")
        // Fallback title order is "name", then "@" plus "username", then "someone"; nameOf may
        // still prefer its own name for the account.
        val title = nameOf(from, d.optString("name").ifEmpty {
            if (d.optString("username").isNotEmpty()) "@" + d.optString("username") else "someone"
        })
        // A non-empty "conv" makes this a group keyed "g:<conv>"; otherwise a person keyed
        // "p:<from>".
        val target = JSONObject().put("kind", if (conv.isNotEmpty()) "group" else "person")
            .put("key", if (conv.isNotEmpty()) "g:$conv" else "p:$from")
            .put("accounts", JSONArray().put(from)).put("title", title).put("conv", conv)
        // The old line ends only after the key, names and target are all decoded, so a bad offer
        // never tears down what is running.
        if (current != null) endLine(current)
        val fresh = Line(target, target.optString("kind"), title)
        fresh.id = lineId
        fresh.key = lineKey
        fresh.route = "net"
        fresh.incoming = true
        fresh.joined = true
        fresh.state = "listening"
        fresh.talker = Pair(from, title)
        fresh.c2 = d.optBoolean("c2", false)
        fresh.gw = d.optString("gw")
        // The new line is published before room(), incoming() and tell(), so they act on it and
        // not on the ended one.
        line = fresh
        room(fresh, d.optString("url"))
        incoming(app)
        tell()
    }

    /** While this phone is offline, the nearest gateway heard over Wi-Fi Aware may carry a line
     *  to [acct] through the internet; its name, or null. */
    private fun gwFor(c: Context, acct: String, now: Long): String? {
        if (MeshService.online(c) || myAccount().isEmpty() || acct.isEmpty()) return null
        return table.gateways(now).firstOrNull { it.via.startsWith("aw:") }?.let { it.name.ifEmpty { "a phone" } }
    }

    /** The first gateway over Wi-Fi Aware that takes notes now, for a line with no other route. */
    private fun gwRoute(line: Line, acc: List<String>, now: Long): List<String>? {
        if (line.kind == "channel" || myAccount().isEmpty() || acc.isEmpty()) return null
        return table.gateways(now).map { it.via }.filter { it.startsWith("aw:") }.map { it.removePrefix("aw:") }
            .firstOrNull { MeshAware.noteReady(it) }?.let { listOf(it) }
    }

    /** The Wi-Fi Aware neighbours toward the callees that take voice notes now, or null. */
    private fun noteRoute(line: Line, acc: List<String>, now: Long): List<String>? {
        if (!ChirpCodec2.available) return null
        return acc.mapNotNull { seenOf(it, now)?.via }.filter { it.startsWith("aw:") }.map { it.removePrefix("aw:") }
            .filter { MeshAware.noteReady(it) }.distinct().ifEmpty { null }
    }

    /** A chirp frame the mesh took in on endpoint [ep]. */
    fun meshIn(c: Context, ep: String, o: JSONObject) {
        init(c)
        exec.execute { meshIn(ep, o, c) }
    }

    /** A voice note that came in over Wi-Fi Aware from [name]. */
    fun noteIn(c: Context, name: String?, b: ByteArray) {
        init(c)
        val at = System.currentTimeMillis()
        val v = ChirpNote.parseVoice(b) ?: return
        exec.execute { voiceIn(v, name, at, b) }
    }

    fun on(): Boolean = settings.optBoolean("on", false)

    class Line(val target: JSONObject, val kind: String, val title: String) {
        var ack: ScheduledFuture<*>? = null
        @Volatile var acked: Boolean = false
        var c2 = false
        @Volatile var direct: Boolean = false
        var early = false
        var fAt: Long = 0
        var fAware = 0
        var fBt = 0
        var fFail = 0
        var fHeld = 0
        var fN = 0
        var fellBack = false
        var firstNoteAt: Long = 0
        var floorAt: Long = 0
        var go = false
        var heard = false
        @Volatile var heardSeq: Long = 0
        var holding = false
        var hop = 0
        @Volatile var inAt: Long = 0
        var incoming = false
        var joinFrame: JSONObject? = null
        var joined = false
        var key: ByteArray? = null
        var micAt: Long = 0
        var n = 0
        var nIn: Int = 0
        var nMade: Int = 0
        var nNoWay: Int = 0
        var nPressAt: Long = 0
        var nearOnly = false
        var notePlayer: ChirpAudio.NotePlayer? = null
        var notes = false
        var openAt: Long = 0
        var openUntil: Long = 0
        var player: ChirpAudio.Player? = null
        var pressAt: Long = 0
        var quiet: ScheduledFuture<*>? = null
        var reopen: ScheduledFuture<*>? = null
        var sentAt: Long = 0
        var sentSeq = 0L
        var seq: Long = 0
        var started: Long = 0
        var talked = false
        var talker: Pair<String, String>? = null
        var timer: ScheduledFuture<*>? = null
        var topSeq: Long = 0
        var viaGw = false
        var wifiWait = false
        var ws: ChirpSocket? = null
        var id: String = ""
        var route = "net"
        var state = "connecting"
        val here = HashSet<String>()
        var avail = HashSet<String>()
        var via: String = ""
        var to: List<String> = emptyList()
        var room: String = ""
        var opus: Boolean = true
        var fLink: String = ""
        val fMoves = ArrayList<String>()
        val inEps = HashMap<String, Long>()
        val base = ChirpSeq.base(System.currentTimeMillis())
        val made = System.currentTimeMillis()
        var choice: String = "auto"
        var link: String = ""
        var why: String = ""
        val hold = ChirpHold<ByteArray>()
        var noteTo: List<String> = emptyList()
        var nLow: Long = -1
        var nHigh: Long = -1
        val nDelay = ArrayList<Long>()
        var gw: String = ""
        val gwSkip = HashSet<String>()
    }

    /** Holds the local recorder for at most one line at a time. */
    class MicSlot<M>(private val finish: (M) -> Unit) {
        private var mic: M? = null
        private var owner: Any? = null
        @Synchronized fun running() = mic != null
        @Synchronized fun runs(line: Any) = mic != null && owner === line
        @Synchronized fun of(line: Any): M? = if (owner === line) mic else null
        /**
         * Releasing (holding false) stops whatever recorder runs, even another line's, and answers
         * "no"; pressing takes the slot from any other owner.
         */
        @Synchronized fun start(line: Any, holding: Boolean, make: () -> M): String = when {
            holding && runs(line) -> "already"
            else -> { stop(null)
                if (holding) { mic = make(); owner = line; "start" } else "no" }
        }
        /**
         * With null the recorder stops whoever owns it; with a line, only when that same instance
         * owns it. Fields are cleared before finish runs, still under the lock.
         */
        @Synchronized fun stop(line: Any?): Boolean {
            val m = mic ?: return false
            if (line != null && owner !== line) return false
            mic = null; owner = null; finish(m); return true
        }
        /**
         * True when this line still owns the recorder but is no longer current, talking, or held.
         */
        @Synchronized fun stray(line: Any, current: Boolean, state: String, holding: Boolean) =
            runs(line) && (!current || state != "talking" || !holding)
    }
}
