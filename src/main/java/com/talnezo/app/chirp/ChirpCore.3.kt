package com.talnezo.app.chirp

import android.content.Context
import android.webkit.CookieManager
import com.talnezo.app.mesh.MeshAware
import com.talnezo.app.mesh.MeshChirp
import com.talnezo.app.mesh.MeshCore
import com.talnezo.app.mesh.MeshService
import com.talnezo.app.mesh.MeshStore
import com.talnezo.app.pages.PageCore
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object ChirpCore {

    @Volatile
    private var app: Context? = null
    internal val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    private val mics = MicSlot<ChirpAudio.Capture>()

    private val online: MutableSet<String> = HashSet()

    // The one open line. One at a time.
    @Volatile
    internal var line: Line? = null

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
                cl("mic already on")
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
                cl("press again on the notes line at ${running.nPressAt}")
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
            cl("press channel")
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
        cl(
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
        return seen.takeIf { MeshChirp.wifiPath(it, ::wifiTo) }
    }

    // Mouse up and cancel
    private fun releaseNow() {
        val l = line
        if (l == null) {
            // No open line: still stop any running mic
            if (mics.stop(null)) cl("mic off (release)")
            return
        }
        val was = l.holding
        l.holding = false
        micOff(l, "release")
        if (mics.stop(null)) cl("mic off (release)")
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
                cl("internet line through the gateway " + if (l.c2) "(codec2 notes)" else "")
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
        }, if (l.gw.isNotEmpty()) 10_000L else 2_500L, TimeUnit.MILLISECONDS)
    }

}
