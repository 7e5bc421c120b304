package com.talnezo.app.chirp

import android.content.Context
import com.talnezo.app.mesh.MeshAware
import com.talnezo.app.mesh.MeshChirp
import com.talnezo.app.mesh.MeshService
import com.talnezo.app.pages.PageCore
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicIntegerArray
import org.json.JSONArray
import org.json.JSONObject

object ChirpCore {
  @Volatile private var app: Context? = null

  private val mics = MicSlot<ChirpAudio.Capture>()
  @Volatile internal var line: Line? = null       // THE ONE operating context
  internal val exec = Executors.newSingleThreadScheduledExecutor()
  @Volatile internal var live: ChirpSocket? = null
  private val dedupe = MeshChirp.Dedupe()
  // Per-second receive counters, read and reset by rxLog
  private val rx = AtomicIntegerArray(11)
  private val online = mutableSetOf<String>()
  @Volatile private var onlineGw: Map<String, String> = emptyMap()
  // Debug: receive counters logged once per second. The tick stops itself
  // after 5 idle seconds with no player, so it does not fill the log.
  private var rxTick: ScheduledFuture<*>? = null
  private var rxIdle = 0  // seconds without real audio
  @Synchronized
  private fun rxOn() {
    if (rxTick != null) return
    rxIdle = 0
    rxTick = exec.scheduleAtFixedRate({ rxLog() }, 1000L, 1000L, TimeUnit.MILLISECONDS)
  }

  @Synchronized
  private fun rxLog() {
    val n = rx.length()
    // getAndSet reads and zeroes each counter in one step, so counts that arrive between reads are
    // not lost.
    val p = IntArray(n) { rx.getAndSet(it, 0) }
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
    cl("heard " + p[0] + "/s (aware " + p[1] + ", bt " +
      p[2] + "), missing " + drops[0] + ", late " + p[3] +
      ", dropped old " + p[6] + ", buffer " + (pl?.jitter?.bufferMs() ?: 0) +
      " ms, ran dry " + drops[1] + ", dropped: off " + p[4] + ", dup " +
      p[5] + ", old " + p[6] + ", not my line " +
      p[7] + ", no key " + p[8] + ", muted " + p[9] +
      ", bad seal " + p[10])
  }

  private var pollAt = 0L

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
        cl("line silent 10 s: closed")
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
    line.openUntil = System.currentTimeMillis() + 10_000L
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
    cl("not available: $why")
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
  private fun endLine(line: Line, why: String = "end", tellOther: Boolean = true) {
    // NOTES mode: send the floor "end" so the other side does not stay listening.
    // tellOther=false (remote bye received): nothing is sent back.
    if (line.notes && tellOther && line.joined &&
        line.state != "notavail" && line.state != "cap") {
      val fin = JSONObject().put("t", "chirp-floor").put("line", line.id)
        .put("who", myId()).put("op", "end").put("at", System.currentTimeMillis())
        .put("to", JSONArray(line.to)).put("hop", 0)
      dedupe.first(fin)
      cl("end sent " + noteSend(line, fin))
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
          io.execute { try { poll(false) } catch (e: Exception) {} }
        } catch (e: Exception) { /* a tick does not kill the beat */ }
      }, 0, 10_000L, TimeUnit.MILLISECONDS)
    }
  }

  private val io = Executors.newSingleThreadExecutor()
  private var ticks: ScheduledFuture<*>? = null
  private fun liveSync() {
    val c = app ?: return
    val want = ChirpService.running && ready() && myAccount().isNotEmpty() && MeshService.online(c)
    val cur = live
    // The live socket exists only while every condition holds. Otherwise it is closed, and an
    // existing socket gets a ping on each 10 s tick.
    if (want && cur == null) live = ChirpSocket(wss() + "/api/chirp/live", headers(), object : ChirpSocket.Listener {
    }).connect()
    else if (!want && cur != null) { cur.close(); live = null }
    else cur?.send("ping")
  }
  fun stop() {
    exec.execute {
      ticks?.cancel(false); ticks = null
      live?.close(); live = null
      line?.let { endLine(it, "off") }
      // The line is logged only when stop reports that a mic was running.
      if (mics.stop(null)) cl("mic off (off)")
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
    if (!force && now - pollAt < 20_000) return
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

}
