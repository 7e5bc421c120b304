package com.talnezo.app.chirp

import android.content.Context
import com.talnezo.app.mesh.MeshAware
import com.talnezo.app.mesh.MeshChirp
import com.talnezo.app.mesh.MeshCore
import com.talnezo.app.mesh.MeshFastLink
import com.talnezo.app.mesh.MeshService
import com.talnezo.app.mesh.MeshStore
import java.util.concurrent.atomic.AtomicIntegerArray
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chirp, the call and talk plane.
 */
object ChirpCore {

    @Volatile
    private var app: Context? = null
    private val table = MeshChirp.Table()
    private val dedupe = MeshChirp.Dedupe()
    // Receive counters, indexed by outcome.
    private val rxCounts = AtomicIntegerArray(11)
    private val online: MutableSet<String> = mutableSetOf()

    private class Early(val bytes: ByteArray, val stamp: Long)
    /** Voice notes that beat their line open, by line id. Held for a short while and played when the line opens. */
    private val earlyNotes = LinkedHashMap<String, ArrayList<Early>>()

    private fun early(id: String, bytes: ByteArray, at: Long) {
        // Queues are pruned on every arrival. Notes older than 3000 ms go first, and then any line
        // whose queue is now empty is removed.
        earlyNotes.values.forEach { it.removeAll { e -> at - e.stamp > 3000L } }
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
        for (e in q) if (now - e.stamp <= 3000L) {
            val v = ChirpNote.parseVoice(e.bytes) ?: continue
            voiceNote(line, v, e.stamp)
        }
        if (q.isNotEmpty()) cl("early voice notes played: ${q.size}")
    }
    private fun voiceNote(line: Line, v: ChirpNote.Voice, at: Long) {
        line.inAt = at
        // Receive counter slots: 9 is a muted talker, 8 is no key on the line, and 10 is a note
        // that failed to open.
        if (line.talker?.first?.let { it in muted() } == true) { rxCounts.incrementAndGet(9); return }
        val key = line.key ?: run { rxCounts.incrementAndGet(8); return }
        val pcm = ChirpSeal.open(key, line.id, v.seq, v.sealed)
            ?: run { rxCounts.incrementAndGet(10); return }
        val np = line.notePlayer ?: notePlayerOn(line)
        val r = np?.put(v.seq, pcm)
        // Only "ok" and "late" count as heard. The seq range and delay below are updated for every
        // note that opened.
        if (r == "ok" || r == "late") line.nIn++
        if (line.nLow < 0 || v.seq < line.nLow) line.nLow = v.seq
        if (v.seq > line.nHigh) line.nHigh = v.seq
        line.nDelay.add(at - v.t)
        cl("voice note in seq ${ChirpSeq.rel(v.seq, line.nLow)} at $at, talker clock ${v.t}, ${r ?: "no player"}")
    }
    private fun notePlayerOn(line: Line): ChirpAudio.NotePlayer? {
        val a = app ?: return null
        line.notePlayer?.let { return it }
        return ChirpAudio.NotePlayer(a, { lvl ->
            emit("chirpLevel", JSONObject().put("level", lvl.toDouble()))
        }, {
            cl("first sound at ${System.currentTimeMillis()}")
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
        cl("notes heard ${line.nIn} of $exp (loss ${"%.0f".format(loss)}%), clock gap median $med ms worst $worst ms, late ${lp?.late ?: 0}, buffer ${lp?.bufMs ?: 0} ms, their beacon ${if (seen == null) "not heard" else "${(System.currentTimeMillis() - seen.at) / 1000} s ago"}, send queue ${if (MeshAware.sendStuck()) "stuck" else "moving"}, hops ${line.hop}${if (line.gw.isNotEmpty()) ", through a gateway" else ""} ($why)")
        // Resets so the next log covers only notes after this one.
        line.nIn = 0; line.nLow = -1; line.nHigh = -1; line.nDelay.clear()
    }
    private fun noteSentLog(line: Line, why: String) {
        if (!line.notes || line.nMade == 0) return
        val s = MeshAware.noteStats()
        val seen = line.to.firstOrNull()?.let { table.get(it, System.currentTimeMillis()) }
        cl("notes sent: made ${line.nMade}, handed to android ${s[0]}, android sent ${s[1]}, failed ${s[2]}, dropped late ${s[3]}, no way ${line.nNoWay}, press at ${line.nPressAt}, their beacon ${if (seen == null) "not heard" else "${(System.currentTimeMillis() - seen.at) / 1000} s ago"}, send queue ${if (MeshAware.sendStuck()) "stuck" else "moving"}, no data path requested ($why)")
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
        cl("chirp fallback to internet")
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

}
