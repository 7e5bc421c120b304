package com.talnezo.app.chirp

import android.content.Context
import com.talnezo.app.mesh.MeshAware
import com.talnezo.app.mesh.MeshCard
import com.talnezo.app.mesh.MeshChirp
import com.talnezo.app.mesh.MeshCore
import com.talnezo.app.pages.PageSeal
import com.talnezo.app.pages.WrappedKey
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicIntegerArray
import org.json.JSONArray
import org.json.JSONObject

object ChirpCore {

    @Volatile private var app: Context? = null

    // The last request to open a line that waits for the user's answer.
    @Volatile private var ask: JSONObject? = null

    // One chirp at a time.
    @Volatile internal var line: Line? = null

    // One thread for deferred line work.
    internal val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    private val mics: MicSlot<ChirpAudio.Capture>
    private val dedupe: MeshChirp.Dedupe

    // Indexes into rx: why a chirp frame was dropped.
    private const val RX_LINE = 7
    private const val RX_KEY = 8
    private const val RX_MUTED = 9
    private const val RX_CT = 10

    // Drop counters by reason.
    private val rx: AtomicIntegerArray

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
                    cl("join received (hops ${o.optInt("hop")}${if (ln.notes) ", notes, at ${System.currentTimeMillis()}" else ""}${if (ln.gw.isNotEmpty()) ", through a gateway" else ""})")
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
                        cl("gateway busy: the line-open goes to the next gateway")
                        return
                    }
                    cl("busy received (notes)")
                    notAvail(ln, "busy", "busy")
                }
                "na" -> {
                    // The gateway has nobody online for this line.
                    if (ln == null || ln.id != id || !ln.notes) return
                    // A repeated "na" is ignored once the line is already not available.
                    if (ln.state == "notavail") return
                    cl("not available (gateway: nobody there online)")
                    notAvail(ln, "internet: none available (gateway)")
                }
                "end" -> {
                    if (ln == null || ln.id != id || !ln.notes) return
                    cl("end received (notes)")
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
                            if (o.optInt("nt") == 1 && MeshChirp.keyFor(o.optJSONArray("keys"), myIds()) != null) {
                                val busy = JSONObject().put("t", "chirp-floor").put("line", id)
                                    .put("who", myId()).put("op", "busy").put("at", now)
                                    .put("to", JSONArray().put(who)).put("hop", 0)
                                cl("busy sent (notes) ${MeshAware.noteCtl(ep.removePrefix("aw:"), busy)}")
                            }
                            return
                        }
                    }
                    if (ln != null && ln.incoming && ln.state != "notavail" && ln.state != "cap")
                        cl("line replaced (same talker)")
                    if (!ready()) return
                    if (card == null) return
                    val key = MeshChirp.keyFor(o.optJSONArray("keys"), myIds()) ?: return
                    // Not allowed yet: ask the user, unless the sender is blocked.
                    if (!allowed(card.id)) {
                        cl("not available: ${if (blocked(card.id)) "blocked" else "asked"}")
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
                        if (useKey !== key0) cl("line key to the old guest id did not open")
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
                    if (o.optInt("nt") == 1) {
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
                        cl("join sent as notes ${noteSend(fresh, join)} at $now (no data path requested)")
                    } else {
                        cl("join sent ${sent(listOf(MeshCore.chirpSendHow(ep, join), send(join, ep)).filter { it.isNotEmpty() }.joinToString("; "))}")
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
        if (ln0 == null || ln0.id != id) { rx.incrementAndGet(RX_LINE); return }
        if (ln0.key == null) { rx.incrementAndGet(RX_KEY); return } // no key: cannot decrypt
        val talker = ln0.talker
        if (talker?.first != null && talker.first in muted()) {
            rx.incrementAndGet(RX_MUTED); return // user muted this talker
        }
        val ct = try { Base64.getDecoder().decode(o.optString("b")) } catch (_: Exception) {
            rx.incrementAndGet(RX_CT); return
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
            cl("mic off (stray)")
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
            cl("mic on (notes from the press, with the tone)")
        } else {
            cap?.start()
            cl("mic on (held until the listener joins)")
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
}
