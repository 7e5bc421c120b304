package com.talnezo.app.mesh

import android.content.Context
import android.os.Build
import com.talnezo.app.Brand
import com.talnezo.app.chirp.ChirpCore
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object MeshCore {

    @Volatile private var app: Context? = null
    @Volatile private var lastPeerAt = 0L
    @Volatile private var problemCode = 0
    @Volatile private var rangeN = 0
    @Volatile private var rangeTask: ScheduledFuture<*>? = null
    @Volatile private var rangeUntil = 0L
    private val eps = ConcurrentHashMap<String, Ep>()
    @Volatile private var hold = MeshHold.phone()
    @Volatile private var problem = ""
    private val rstat = ConcurrentHashMap<String, Rs>()
    private val rangeEx: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    /** Records [state] for [account] in the allow list and, once allowed, releases its held messages. */
    private fun applyAllowChoice(store: MeshStore, state: String, account: String, email: String, o: JSONObject) {
        val allow = store.arr(o, "allow")
        val found = (0 until allow.length()).mapNotNull { allow.optJSONObject(it) }
            .find { it.optString("account") == account }
        // The existing entry is updated in place, so each account appears at most once.
        if (found != null) {
            found.put("state", state)
        } else {
            allow.put(JSONObject().put("account", account).put("email", email).put("state", state))
        }
        // Empty and guest emails are not queued.
        if (email.isNotEmpty() && !email.startsWith("guest:")) {
            store.arr(o, "allowq").put(JSONObject().put("email", email).put("state", state))
        }
        // Other states leave held messages held.
        if (state == "allowed" || state == "never_urgent") {
            val got = o.optJSONArray("got") ?: return
            (0 until got.length()).mapNotNull { got.optJSONObject(it) }
                .filter { it.optJSONObject("from")?.optString("id") == account }
                .forEach { it.put("held", false) }
        }
    }

    fun peersJson(a: Context): JSONArray {
        val s = MeshStore.get(a)
        val mine = s.myId()
        // Read once, so the whole list is built from a single snapshot of the volatile field.
        val hold = hold
        val stored = s.peers().map { (peer, seen) ->
            MeshHold.Peer(peer.toJson(), seen, s.met(peer.id), linkOf(peer.id))
        }
        val live = eps.values.filter { it.connected && it.station }
            .map { MeshHold.Station(it.name, it.place, it.link) }
        return hold.peers(mine, stored, live)
    }

    /** Adds peers heard over Chirp to [out], or marks already listed ones as in range. */
    private fun heardIn(a: Context, out: JSONArray, me: String) {
        val recent = ChirpCore.heard(a)
        val now = System.currentTimeMillis()
        for ((id, name, dnd) in recent) {
            if (id == me) continue
            // Already listed: only mark it as in range.
            val atRange = (0 until out.length()).mapNotNull { out.optJSONObject(it) }.find { it.optString("id") == id }
            if (atRange != null) {
                // Only a peer not yet in range gets its link set to "aware". Peers already in
                // range keep their link.
                if (!atRange.optBoolean("inRange")) atRange.put("inRange", true).put("link", "aware")
                continue
            }
            // A do-not-disturb peer is never added, though an existing entry for it is still
            // marked above.
            if (dnd) continue
            out.put(JSONObject().put("id", id).put("name", name.ifEmpty { "Someone" })
                .put("inRange", true).put("link", "aware").put("seen", now)
                .put("met", false).put("verified", false).put("heard", true))
        }
    }

    /** What Settings shows: radio state, live peers and whether anything is waiting. */
    fun stateJson(a: Context): JSONObject {
        val s = MeshStore.get(a)
        var waiting = 0
        // Counts own messages that still have an undelivered recipient.
        s.read { d ->
            val mine = d.optJSONArray("mine") ?: return@read
            for (m in (0 until mine.length()).mapNotNull { mine.optJSONObject(it) }) {
                if (m.optBoolean("st")) continue
                val recips = m.optJSONObject("recips") ?: continue
                // A message counts as waiting if any single recipient lacks "delivered_at".
                // Messages flagged "st" are skipped.
                val pending = recips.keys().asSequence().any { id -> recips.optJSONObject(id)?.has("delivered_at") != true }
                if (pending) waiting++
            }
        }
        // Google Play Services may be absent or fail to answer.
        val supported = try { GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(a) == ConnectionResult.SUCCESS } catch (e: Exception) { false }
        val gms = if (supported && MeshService.permsOk(a)) gmsMissing(a) else emptyList()
        val gps = gms.isNotEmpty() || !supported || !MeshService.permsOk(a) || locationOn(a)
        val why = MeshWhy.why(supported, MeshService.permsOk(a), gms, gps, active, problem)
        logWhy(a, why, MeshWhy.detail(why, gms, problemCode))
        val out = JSONObject().put("supported", supported)
            .put("problem", why)
            .put("code", if (why == "disc" || why == "adv") problemCode else 0)
            .put("on", s.on).put("find", s.find)
            .put("relay", s.relay).put("offline", !MeshService.online(a)).put("active", active)
            .put("ready", s.card() != null).put("perms", MeshService.permsOk(a))
            .put("peers", peersJson(a)).put("outbox", waiting)
            .put("give", giveOf(a))
            .put("guest", s.guest())
            .put("station", s.stationOn)
        s.gacct()?.let { out.put("gacct", it) }
        // Parsed from text so the returned array is a separate copy of the stored one.
        s.read { d -> d.optJSONArray("aliasq") }?.takeIf { it.length() > 0 }?.let { out.put("aliasq", JSONArray(it.toString())) }
        return out
            .put("always", s.always)
            .put("disaster", s.disaster)
            .put("boost", MeshService.boosting)
            .put("gateway", (MeshService.running || RelayService.running) && hold.gateway(MeshService.online(a), s.disaster, s.relay))
    }

    /**
     * Where this install came from. One of:
     *  - "play"  installed by the Play Store, or installed as splits.
     *  - "apk"   a single sideloaded APK, or a beta build that bundles the free APK.
     *  - "none"  a beta build without the bundled free APK.
     */
    fun giveOf(a: Context): String {
        if (a.packageName.endsWith(".beta")) {
            // Listing assets can throw, which is treated as having no bundled APK.
            return try { if (a.assets.list("")?.contains("padd-free.apk") == true) "apk" else "none" } catch (e: Exception) { "none" }
        }
        val play = try { installer(a) } catch (e: Exception) { null }
        val noSplits = a.applicationInfo.splitSourceDirs.isNullOrEmpty()
        // Split APKs count as Play even when the installer is unknown.
        return if (play == "com.android.vending" || !noSplits) "play" else "apk"
    }

    /** The package name of whatever installed us. */
    private fun installer(a: Context): String? {
        // API 30 and above use getInstallSourceInfo. Older versions fall back to the deprecated
        // call.
        if (Build.VERSION.SDK_INT >= 30)
            return a.packageManager.getInstallSourceInfo(a.packageName).installingPackageName
        @Suppress("DEPRECATION")
        return a.packageManager.getInstallerPackageName(a.packageName)
    }

    @Volatile private var peersLine: String? = null

    fun tellPeers(a: Context) {
        lastPeerAt = System.currentTimeMillis()
        val peers = peersJson(a)
        // Log the peer line only when it changes.
        val line = MeshPeerLog.line(peers)
        if (line != peersLine) { peersLine = line; ml(line) }
        emit("meshPeers", JSONObject().put("peers", peers))
    }

    fun tellState(a: Context) { emit("meshState", stateJson(a)) }

    // ===== Finding who is near =====

    /** Range stats are keyed by the endpoint's name. */
    private fun peerKey(ep: Ep): String = ep.name

    /** One measured link, not one measured person: the person can be on two of them. */
    private fun rkey(ep: Ep): String = peerKey(ep) + "|" + ep.link

    private fun shown(ep: Ep): String =
        ep.peer?.let { it.name.ifEmpty { if (it.username.isNotEmpty()) "@" + it.username else "Someone" } }
            ?: if (ep.station) "Relay station" else Brand.t("Padd phone")

    /** The phone's model, prefixed with its maker unless the maker is Google or already in the model name. */
    fun model(): String {
        val name = Build.MODEL ?: ""
        val maker = Build.MANUFACTURER ?: ""
        if (maker.isEmpty()) return name
        if (maker.equals("Google", true) || name.startsWith(maker, true)) return name
        // Maker "acme" and model "X1" give "Acme X1".
        return "${maker.substring(0, 1).uppercase(Locale.ROOT) + maker.substring(1)} $name"
    }

    /** Pings every connected endpoint every two seconds for the next ten minutes. */
    fun rangeStart(a: Context) {
        app = app ?: a.applicationContext
        rangeUntil = System.currentTimeMillis() + 600000L
        // A second call while pinging only pushes the deadline out. The stats are kept, and no
        // second task is started.
        if (rangeTask != null) return
        rstat.clear()
        // A task run by scheduleWithFixedDelay stops for good once a run throws, so every error is
        // swallowed here to keep the pings going.
        rangeTask = rangeEx.scheduleWithFixedDelay({
            try { rangeTick() } catch (e: Exception) { }
        }, 0L, 2L, TimeUnit.SECONDS)
    }

    fun rangeStop() {
        rangeTask?.cancel(false)
        rangeTask = null
    }

    private fun rangeTick() {
        val now = System.currentTimeMillis()
        if (now > rangeUntil) {
            rangeStop()
            return
        }
        // Never reset, so ping numbers keep rising across range sessions.
        rangeN++
        val n = rangeN
        val connected = eps.values.filter { it.connected }
        for (ep in connected) {
            val rs = rstat.getOrPut(rkey(ep)) { Rs(peerKey(ep), ep.link) }
            // Refreshed every tick, since the peer's details may arrive after the link does.
            rs.name = shown(ep)
            synchronized(rs.sent) {
                rs.sent.addLast(n to now)
                // Keeps the last 20 pings, about 40 seconds at one ping every two seconds.
                while (rs.sent.size > 20) rs.sent.removeFirst()
            }
            transmit(ep, JSONObject().put("t", "ping").put("n", n).put("at", now))
        }
        val live = connected.map { rkey(it) }.toSet()
        // Links that are gone still count the missed ping.
        for ((key, rs) in rstat) {
            // Nothing is sent on a gone link, but its window still grows, so its "ok" count falls
            // behind its "sent" count.
            if (key !in live) {
                synchronized(rs.sent) {
                    rs.sent.addLast(n to now)
                    while (rs.sent.size > 20) rs.sent.removeFirst()
                }
            }
        }
        emit("meshRange", rangeJson(now, live))
    }

    private fun rangePong(ep: Ep, o: JSONObject) {
        // Pongs from links that were never pinged are ignored.
        val rs = rstat[rkey(ep)] ?: return
        val now = System.currentTimeMillis()
        rs.rx = now
        // The model name is capped at 40 characters.
        o.optString("m").takeIf { it.isNotEmpty() }?.let { rs.model = it.take(40) }
        val n = o.optInt("n")
        val at = o.optLong("at")
        // Only answers to a ping we still remember count towards the round trip.
        val ours = synchronized(rs.sent) { rs.sent.any { it.first == n && it.second == at } }
        // Clamped at zero in case the clock stepped back. A ping sent at 1000 and answered at 1180
        // gives 180 ms.
        if (ours) rs.rtt[n] = (now - at).coerceAtLeast(0L)
    }

    private fun linkJson(rs: Rs, on: Boolean, now: Long): JSONObject {
        val sent = synchronized(rs.sent) { rs.sent.toList() }
        val rtts = sent.mapNotNull { rs.rtt[it.first] }
        // Round trips for pings no longer in the window are dropped, so this map holds at most the
        // same 20 entries.
        rs.rtt.keys.retainAll(sent.map { it.first }.toSet())
        // Average of the last five answered round trips, or -1 if none. For 100, 200, 300, 400,
        // 500 and 600 it gives 400.
        return JSONObject().put("on", on).put("ok", rtts.size).put("sent", sent.size)
            .put("rtt", if (rtts.isEmpty()) -1L else rtts.takeLast(5).average().toLong())
            .put("heard", if (rs.rx > 0L) now - rs.rx else -1L)
    }

}
