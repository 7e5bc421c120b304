package com.talnezo.app.chirp

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.talnezo.app.mesh.MeshBtLink
import com.talnezo.app.mesh.MeshChirp
import com.talnezo.app.mesh.MeshService
import com.talnezo.app.mesh.MeshStore
import com.talnezo.app.pages.PageCore
import com.talnezo.app.pages.PageKey
import com.talnezo.app.pages.PageSeal
import java.net.URLEncoder
import java.time.LocalTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicIntegerArray
import org.json.JSONObject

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

    @Volatile private var app: Context? = null
    @Volatile private var ask: JSONObject? = null
    @Volatile private var guestK: PageSeal.Key? = null
    private var last: JSONObject? = null
    private var pollAt = 0L
    private var rxIdle = 0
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
    private val aliasLogged: MutableSet<String> = ConcurrentHashMap.newKeySet()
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
    private val dedupe = MeshChirp.Dedupe(strict = true)
    private val age = MeshChirp.Age()
    private class Early(val bytes: ByteArray, val stamp: Long)
    private val earlyNotes = LinkedHashMap<String, ArrayList<Early>>()
    @Volatile private var heardSig = ""
    private val noteRelay = MeshChirp.NoteRelay()
    /**
     * One slot per R_ constant, 0 through 10.
     */
    private val rxCounts = AtomicIntegerArray(11)
    private val linesSeen = LinkedHashSet<String>()
    private val online: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile private var onlineGw = emptyMap<String, String>()
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    @Volatile internal var line: Line? = null
}
