package com.talnezo.app.chirp

import android.content.Context
import com.talnezo.app.mesh.ChirpGateway
import com.talnezo.app.mesh.MeshAware
import com.talnezo.app.mesh.MeshChirp
import com.talnezo.app.mesh.MeshCore
import com.talnezo.app.mesh.MeshService
import com.talnezo.app.mesh.MeshSign
import com.talnezo.app.mesh.MeshStore
import com.talnezo.app.pages.PageCore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicIntegerArray
import org.json.JSONArray
import org.json.JSONObject

/** Chirp: half-duplex voice lines, carried either as notes over the nearby mesh or over the
 *  internet relay. */
object ChirpCore {

    // ---- shared, process-wide state ----
    @Volatile private var app: Context? = null
    /**
     * Callbacks and timers compare against this reference and drop their work once another line
     * has replaced theirs.
     */
    @Volatile internal var line: Line? = null
    internal val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    val table = MeshChirp.Table()
    private val dedupe = MeshChirp.Dedupe()
    private val noteRelay = MeshChirp.NoteRelay()
    private val rx = AtomicIntegerArray(8)
    private val online: MutableSet<String> = ConcurrentHashMap.newKeySet()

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
            || table.tuned(line.room, now) { it != myAccount() } > 0
            || !MeshService.online(app) || guest()) "near" else "net"
        if (line.route == "near") {
            line.notes = ChirpCodec2.available
            line.state = "open"
            // Other accounts tuned to the room, plus one for this device.
            line.n = table.tuned(line.room, now) { it != myAccount() } + 1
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
        line.ws = ChirpSocket(wss() + url, headers(), object : ChirpSocket.Listener {
            override fun onText(text: String) {
                ctrl(line, JSONObject(text))
            }
        }).connect()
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
                cl("join received (internet)")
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
                    cl("join received (internet, already there)")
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
        // The cards are asked for only on the poll whose time equals since.
        if (now == since) {
            wantHeard(acc, "press")
            cl("chirp press: card asked over the wifi aware link (no bluetooth)")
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
        cl("line-open sent as notes " + noteSend(line, open) + " (no data path requested)")
        // Resent every 1.5 s while connecting and MeshChirp.reopen allows it; otherwise the task
        // cancels itself.
        line.reopen = exec.scheduleAtFixedRate({
            if (ChirpCore.line === line && line.state == "connecting"
                && MeshChirp.reopen(line.joined, System.currentTimeMillis() - line.openAt, 10_000L)) {
                cl("line-open resent as notes " + noteSend(line, open))
            } else {
                line.reopen?.cancel(false)
            }
        }, 1500L, 1500L, TimeUnit.MILLISECONDS)
        line.timer = exec.schedule(Runnable {
            if (ChirpCore.line === line && !line.joined) {
                notAvail(line, "no join")
            }
        }, 10_000L, TimeUnit.MILLISECONDS)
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
            cl("gateway line-open: not signed (no signing key)")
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
        rx.incrementAndGet(7)
        early(voice.line, bytes, at)
    }
}
