package com.talnezo.app.chirp

import android.content.Context
import com.talnezo.app.mesh.MeshAware
import com.talnezo.app.mesh.MeshChirp
import com.talnezo.app.mesh.MeshCore
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicIntegerArray
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

// This file is an excerpt: one part of the ChirpCore object, which handles the
// talk lines. This part covers joining an early line, starting and stopping the
// microphone, sending and receiving voice frames, acknowledging heard voice, and
// logging when a line opens. The members it uses from other parts are:
//   private fun cl(m: String)
//   private fun sound(): Boolean
//   private fun muted(): Set<String>
//   private fun myId(): String
//   private fun tell()
//   private fun noteTargets(line: Line): List<String>
//   private fun notePlayerOn(line: Line): ChirpAudio.NotePlayer?
//   private fun noteSentLog(line: Line, why: String)
//   fun floor(line: Line, s: String, array: JSONArray? = null)
//   private fun sendOn(line: Line, o: JSONObject): String
//   private fun capture(c: Context, line: Line, opus: Boolean): ChirpAudio.Capture?
//   private fun startWithTone(c: Context, line: Line, cap: ChirpAudio.Capture)
//   private fun playerOn(line: Line): ChirpAudio.Player?
//   private fun openLine(line: Line)
//   private fun needsWifi(line: Line, where: String)
//   class Line
//   class MicSlot<M>
object ChirpCore {

    @Volatile private var app: Context? = null
    @Volatile internal var line: Line? = null
    internal val exec = Executors.newSingleThreadScheduledExecutor()
    // live mic captures, one per talking line
    private val mics = MicSlot<ChirpAudio.Capture>()

    // broadcast frame dedupe (same mesh)
    private val dedupe = MeshChirp.Dedupe()
    // receive counters by outcome. Slots used here:
    // 3 late, 5 dup, 8 no key, 9 muted, 10 open failed
    private val rx = AtomicIntegerArray(11)
    // seen-line dedupe (diag: each line logs once)
    private val linesSeen = LinkedHashSet<String>()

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
        cl("held voice sent at once: $sent frames (${sent * 100} ms)" +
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
        cl("mic on (near)")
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
        }, max(0L, 60000 - (System.currentTimeMillis() - line.pressAt)), TimeUnit.MILLISECONDS)
        tell()
    }

    /** a pressed-early line never opened: drop the queue, close the mic */
    private fun earlyOff(line: Line, why: String) {
        // Nothing to undo when the line is no longer early and the queue is empty.
        if (!line.early && line.hold.size() == 0) return
        line.early = false
        val n = line.hold.drop()
        micOff(line, why)
        if (n > 0) cl("held voice dropped: $n frames ($why)")
    }

    /** press: start the mic on this line, with the open tone when there is one */
    private fun talkNow(line: Line) {
        val c = app ?: return
        if (line.early) { earlyJoined(line); return }
        // A repeated press while this line's mic runs changes nothing.
        if (line.holding && mics.runs(line)) { cl("mic already on"); return }
        // stop a mic still running for another line before any new start
        if (mics.running() && !mics.runs(line) && mics.stop(null)) cl("mic off (stray)")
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
        cl("mic on (" + line.route + ")")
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
        }, 60000, TimeUnit.MILLISECONDS)
        tell()
    }

    /** this line's mic goes down; flushes the frame and note diagnostics */
    private fun micOff(line: Line, why: String) {
        if (mics.stop(line)) cl("mic off ($why)")
        fps(line, true)
        noteSentLog(line, why)
    }

    /** roll the frame counters into one diag line (reset each window) */
    private fun fps(line: Line, end: Boolean) {
        val now = System.currentTimeMillis()
        if (line.fN == 0 && line.fHeld == 0) return
        // End forces the line out; otherwise counters roll once per second.
        if (end || now - line.fAt >= 1000) {
            cl("frames sent ${line.fN}/s (aware ${line.fAware}, fast ${line.fBt}, failed ${line.fFail})" +
                (if (line.fHeld > 0) ", held back ${line.fHeld} (heard up to ${line.heardSeq}, sent ${line.sentSeq})" else "") +
                (if (line.fMoves.isEmpty()) "" else ", " + line.fMoves.joinToString(", ")))
            line.fAt = now; line.fN = 0; line.fAware = 0; line.fBt = 0; line.fFail = 0; line.fHeld = 0
            line.fMoves.clear()
            if (!end) {
                // the stray check rides the same clock: a live mic whose
                // line is gone stops here
                val amOnLine = line === this.line
                // The stray check runs only on the periodic roll, not when the mic goes off.
                if (mics.stray(line, amOnLine, line.state, line.holding) && mics.stop(line)) cl("mic stopped: stray")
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
            if (blob.size > 255) { cl("voice note too big: ${blob.size} bytes"); return }
            line.nMade++
            val hit = noteTargets(line).count { MeshAware.noteVoice(it, blob) }
            if (hit == 0) line.nNoWay++
            if (line.firstNoteAt == 0L) {
                line.firstNoteAt = System.currentTimeMillis()
                val p = line.pressAt.takeIf { it > 0 } ?: line.nPressAt
                cl("talk start: hold→mic ${if (line.micAt > 0) line.micAt - p else "?"} ms, hold→first note ${line.firstNoteAt - p} ms")
            }
            return
        }
        if (line.route == "net") {
            // codec2: log the press to first frame latency once
            if (line.c2 && line.firstNoteAt == 0L) {
                line.firstNoteAt = System.currentTimeMillis()
                cl("talk start (internet, codec2): hold→first note ${line.firstNoteAt - line.pressAt} ms")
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
    private fun heard(line: Line, who: String, seq: Long, sealed: ByteArray, catchUp: Boolean = false): Boolean {
        // Slot 8 counts frames that arrive before the line has a key.
        val k = line.key ?: run { rx.incrementAndGet(8); return false }       // no keys yet
        // muted talker: ignored
        if (line.talker?.first?.let { it in muted() } == true) { rx.incrementAndGet(9); return false }
        // Frames that do not open with this line's key are counted in slot 10.
        val pt = ChirpSeal.open(k, line.id, seq, sealed) ?: run { rx.incrementAndGet(10); return false }      // does not open with this key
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
            "dup"  -> rx.incrementAndGet(5)
            "late" -> rx.incrementAndGet(3)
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
            val targets = line.inEps.filterValues { now - it < 1500 }.keys
            if (targets.isEmpty()) return@scheduleAtFixedRate
            // The ack is cumulative: the highest seq heard, sealed with an empty body under its
            // own ack label.
            val cum = line.topSeq
            val ack = MeshChirp.ack(line.id, cum,
                Base64.getEncoder().encodeToString(ChirpSeal.seal(k, "ack|${line.id}", cum, ByteArray(0))), myId())
            for (eid in targets) MeshCore.chirpSendHow(eid, ack)
        }, 300, 300, TimeUnit.MILLISECONDS)
    }

    /** logs each opened line once (the set keeps at most 64 ids) */
    private fun seen(o: JSONObject, match: Boolean) {
        if (!linesSeen.add(o.optString("line"))) return          // each line once
        // Insertion order makes the first element the oldest, so the 65th id pushes out the
        // earliest one.
        if (linesSeen.size > 64) linesSeen.iterator().let { it.next(); it.remove() }
        val who = o.optString("who")
        cl("line open from ${who.take(8)} (room match ${if (match) "yes" else "no"})")
    }

}
