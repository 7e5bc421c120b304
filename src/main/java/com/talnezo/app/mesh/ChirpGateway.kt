/*
 * Bridges walkie-talkie style chirp lines between nearby phones reached over MeshAware and a relay
 * server reached over HTTPS and WebSockets. tick() runs the periodic loop: it drops idle lines,
 * uploads the sorted set of recently seen phone ids, and keeps one live socket open on which the
 * relay announces lines coming down. ctlIn() and openUp() open up-lines for nearby callers, and
 * down() announces relay lines to the air until a nearby phone joins. Each carried Line then gets
 * a room socket whose frames and control are relayed both ways. Work runs on one scheduled
 * executor, socket writes on a second single-thread executor, and the lines map is the shared
 * state both consult.
 */
package com.talnezo.app.mesh

import android.content.Context
import android.util.Log
import com.talnezo.app.Brand
import com.talnezo.app.chirp.ChirpCore
import com.talnezo.app.chirp.ChirpNote
import com.talnezo.app.chirp.ChirpSocket
import com.talnezo.app.pages.PageCore
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Carries chirp lines between the local air and the relay: keeps the near
 * set uploaded (/api/relay/chirp/near), holds the live socket
 * (/api/relay/chirp/live), opens up-lines (/api/relay/chirp/line) and
 * keeps one room socket per carried line.
 */
object ChirpGateway {

  /** a line lives on while it is active; this long without activity ends it */
  private const val LINE_IDLE_MS = 30_000L
  /** dir=down: how long to keep re-telling the air about a line */
  private const val JOIN_WAIT_MS = 10_000L

  /** how recently a phone must have been seen to count as near */
  const val NEAR_MS = 60_000L
  /** re-upload an unchanged near set after this long */
  private const val NEAR_EVERY_MS = 45_000L

  /**
   * Application context saved by tick(), so airControl(), which gets no Context, can still open a
   * room socket.
   */
  @Volatile private var app: Context? = null
  /**
   * Single thread that runs HTTP calls, down(), roomIn(), socket-close handling and the down-line
   * retell timer, so those steps never overlap each other.
   */
  private val executor = Executors.newSingleThreadScheduledExecutor()

  /**
   * State of one carried line; dir is "up" when a nearby phone asked for it and "down" when the
   * relay announced it.
   */
  private class Line(val id: String, val dir: String, val url: String) {
    // The three counters are only read by the summary log in end().
    var droppedOld = 0
    var notesIn = 0
    var notesOut = 0
    /** down-lines get re-told until heard */
    var reopen: ScheduledFuture<*>? = null
    // Set once by the first air "join" on a down-line; stops the retell timer and the room socket
    // from opening twice.
    @Volatile var joined = false
    // True while the air side holds the floor; room() sends a take on open when it is set.
    @Volatile var talking = false
    /** net socket; null until the room socket is opened */
    @Volatile var ws: ChirpSocket? = null
    /** air peers that hear this line's control and voice */
    val air: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /** envelope ingredients for control messages made on the net side */
    var zoneId = ""
    // netId and gwn go into floor() messages as the who field and the gateway name.
    var netId = ""
    var gwn = ""
    // Last activity time; tick() ends the line once it is more than LINE_IDLE_MS old.
    @Volatile var at = System.currentTimeMillis()

    // Stops the retell timer, then clears ws before sending bye and closing off-thread, so the
    // socket's closed callback sees a different ws and does not announce the end a second time.
    fun close() {
      reopen?.cancel(false)
      val s = ws
      if (s != null) {
        ws = null
        uploadExecutor.execute {
          s.send("{\"t\":\"bye\"}")
          s.close()
        }
      }
    }
  }

  /**
   * Carried lines keyed by line id.
   */
  private val lines = ConcurrentHashMap<String, Line>()
  @Volatile private var live: ChirpSocket? = null
  /**
   * Line ids with an openUp() in flight; they count toward the capacity check and stop a repeated
   * take from opening the line twice.
   */
  private val opening = ConcurrentHashMap.newKeySet<String>()
  /**
   * Socket writes go through this second thread, so slow sends never hold up the control executor.
   */
  private val uploadExecutor = Executors.newSingleThreadExecutor()

  private fun log(m: String) = Log.i("ChirpCore", "gateway: $m")

  /**
   * A gateway needs the mesh service or the relay station running, network access, and MeshAware available; tick()
   * tears everything down otherwise.
   */
  fun ready(c: Context): Boolean =
    (MeshService.running || RelayService.running) && MeshService.online(c) && MeshAware.available(c)

  /**
   * Uses the card name, else "@" plus the username, passed through beaconName; an empty result or
   * a missing card falls back to the Brand text.
   */
  fun name(c: Context): String =
    MeshStore.get(c).card()?.optJSONObject("card")?.let {
      it.optString("name").ifEmpty { it.optString("username").let { u -> if (u.isEmpty()) "" else "@$u" } }
    }?.let { MeshChirp.beaconName(it) }?.ifEmpty { null } ?: Brand.t("Nimbo phone")

  /**
   * Prefers the active gateway and otherwise uses the phone's own.
   */
  private fun gateway(c: Context): MeshGateway = MeshGateway.active(c) ?: MeshGateway.phone(c)

  /**
   * Returns the HTTP status and the parsed JSON body; the status is 0 when there is no token or
   * the request throws, and the body is null when it is missing or not JSON.
   */
  private fun call(c: Context, method: String, path: String, body: JSONObject?): Pair<Int, JSONObject?> {
    val token = gateway(c).chirpToken() ?: return 0 to null
    var conn: HttpURLConnection? = null
    try {
      conn = (URL(PageCore.view(c) + path).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        connectTimeout = 5000
        readTimeout = 8000
        // never a cached answer
        useCaches = false
        setRequestProperty("Cache-Control", "no-store")
        setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
          doOutput = true
          setRequestProperty("Content-Type", "application/json")
        }
      }
      if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray()) }
      val code = conn.responseCode
      // a dead session forgets its token
      if (code == 401) gateway(c).chirpTokenGone()
      val txt = try {
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        stream?.bufferedReader()?.use { it.readText() }
      } catch (e: Exception) {
        null
      }
      // An unreadable body becomes "", which JSONObject rejects, so the caller gets the status
      // with a null body.
      return code to (try { JSONObject(txt ?: "") } catch (e: Exception) { null })
    } catch (e: Exception) {
      return 0 to null
    } finally {
      conn?.disconnect()
    }
  }

  /** wss from the page view URL */
  private fun webSocketBase(c: Context): String =
    PageCore.view(c).replaceFirst("https://", "wss://")

  /**
   * Null without a token; liveOn() and room() then open no socket at all.
   */
  private fun auth(c: Context): Map<String, String>? =
    gateway(c).chirpToken()?.let { mapOf("Authorization" to "Bearer $it", "User-Agent" to "Nimbo/1 (Android) ChirpGateway") }

  /** the carrier's whole loop: keep the near set and the live socket
   *  maintained, or tear both down */
  fun tick(c: Context, table: MeshChirp.Table) {
    // Idle lines are removed even when the gateway is no longer ready; stop() then closes what is
    // left.
    app = c.applicationContext
    val now = System.currentTimeMillis()
    // a line that stops flowing dies
    lines.values.removeAll { if (now - it.at > LINE_IDLE_MS) { it.close(); true } else false }
    if (!ready(c)) { stop(); return }
    val ids = table.recent(now, NEAR_MS).sorted()
    // With nobody near and no lines, the live socket is closed and the signature is cleared, so
    // the next non-empty set is uploaded at once.
    if (ids.isEmpty() && lines.isEmpty()) { live?.close(); live = null; nearSig = ""; return }
    executor.execute {
      val sig = ids.joinToString(",")
      // Uploads only when the sorted id list changed or 45 s have passed since the last successful
      // upload.
      if (ids.isNotEmpty() && (sig != nearSig || now - nearAt >= NEAR_EVERY_MS)) {
        val (code, _) = call(c, "POST", "/api/relay/chirp/near", JSONObject().put("ids", JSONArray(ids)).put("name", name(c)))
        if (code == 200) { nearSig = sig; nearAt = now }
        // nearSig only matches after a 200, so only failed uploads are logged.
        if (sig != nearSig) log("near upload ${ids.size}: $code")
      }
      val l = live
      // An open live socket is pinged on every tick; a missing one is reconnected.
      if (l == null) liveOn(c) else l.send("ping")
    }
  }

  fun stop() {
    live?.close(); live = null
    lines.values.forEach { it.close() }
    lines.clear()
  }

  private var nearSig = ""
  private var nearAt = 0L

  private fun liveOn(c: Context) {
    val hdrs = auth(c) ?: return
    live = ChirpSocket(webSocketBase(c) + "/api/relay/chirp/live", hdrs, object : ChirpSocket.Listener {
      override fun open(s: ChirpSocket) { log("live socket open") }
      override fun text(s: ChirpSocket, t: String) {
        if (t == "pong") return
        val j = try { JSONObject(t) } catch (e: Exception) { return }
        // Only chirp announcements flagged gw=1 become down-lines; everything else is ignored.
        if (j.optString("op") == "chirp" && j.optInt("gw") == 1) {
          executor.execute { down(c, j) }
        }
      }
      // The identity check keeps a closing old socket from clearing a newer one.
      override fun closed(s: ChirpSocket) { if (live === s) live = null }
    }).connect()
  }

  /**
   * Floor control message addressed to one recipient, with hop 0 and this gateway's name.
   */
  private fun floor(line: String, op: String, who: String, to: String, gwn: String): JSONObject =
    JSONObject().put("t", "chirp-floor").put("line", line).put("who", who).put("op", op)
      .put("at", System.currentTimeMillis()).put("to", JSONArray().put(to)).put("hop", 0).put("gwn", gwn)

  private fun broadcastAir(l: Line, o: JSONObject) {
    // Air peer ids are kept with an "aw:" prefix, which MeshAware does not take.
    for (to in l.air) MeshAware.noteCtl(to.removePrefix("aw:"), o)
  }

  // ─── gateway-up ─────────────────────────────────────────────────────

  /**
   * true when this gateway handles the control
   */
  fun ctlIn(c: Context, from: String, o: JSONObject, table: MeshChirp.Table, relay: MeshChirp.NoteRelay,
            mine: Collection<String> = emptyList()): Boolean {
    val line = o.optString("line")
    val op = o.optString("op")
    // Control for a line already carried always goes to airControl, whatever the op.
    lines[line]?.let { airControl(it, from, o); return true }
    // Past this point only a gateway take that carries gsig, names no room and arrives while
    // ready() holds can open a line.
    if (op != "take" || !o.optBoolean("gw", false)) return false
    val gsig = o.optString("gsig")
    val room = o.optString("room")
    if (gsig.isEmpty() || room.length > 0 || !ready(c)) return false
    val now = System.currentTimeMillis()
    val to = o.optJSONArray("to")
    val targets = if (to != null) (0 until to.length()).map { to.optString(it) } else emptyList()
    if (targets.isEmpty()) return false
    // a target this phone or its table already reaches needs no gateway
    for (t in targets) {
      if (t in mine) return false
      if (table.get(t, now) != null) return false
    }
    // too many lines already: say busy (gwb: 1) so the asker tries another gateway
    if (line !in opening && !MeshChirp.gwTakes(lines.size + opening.size)) {
      log("busy: carrying ${lines.size} lines, ${line.take(6)} told to try another gateway")
      MeshAware.noteCtl(from.removePrefix("aw:"),
        floor(line, "busy", "", o.optString("who"), name(c)).put("gwb", 1))
      return true
    }
    // A repeated take for a line still opening is claimed without starting a second open.
    if (!opening.add(line)) return true
    executor.execute { try { openUp(c, from, o, relay) } finally { opening.remove(line) } }
    return true
  }

  private fun openUp(c: Context, from: String, f: JSONObject, relay: MeshChirp.NoteRelay) {
    val line = f.optString("line")
    val nm = name(c)
    // The take is copied by reparsing, so removing the note mark leaves the caller's object intact.
    val (code, out) = call(c, "POST", "/api/relay/chirp/line", JSONObject().put("f", JSONObject(f.toString()).apply { remove(ChirpCore.NOTE_MARK) }).put("gwn", nm))
    log("line up ${line.take(6)}: $code, available ${out?.optJSONArray("available")?.length() ?: 0}")
    val avail = out?.optJSONArray("available")
    // A failed call, a missing list or an empty available list all answer "na" to the asker.
    if (code != 200 || avail == null || avail.length() == 0) {
      // tell the asker the line is not available
      MeshAware.noteCtl(from.removePrefix("aw:"), floor(line, "na", "", f.optString("who"), nm))
      return
    }
    // out is non-null here because avail was read from it.
    val l = Line(line, "up", out!!.optString("url"))
    // The first available id becomes netId, the caller's who becomes zoneId.
    l.air.add(from); l.zoneId = f.optString("who"); l.netId = avail.optString(0); l.gwn = nm
    l.talking = true
    lines[line] = l
    relay.join(line, listOf(from), System.currentTimeMillis())
    room(c, l)
  }

  /** a line came down from the relay: tell the air, keep retelling
   *  until someone joins or JOIN_WAIT_MS passes */
  internal fun down(c: Context, d: JSONObject) {
    val line = d.optString("line")
    val zone = d.optString("to")
    val key = d.optJSONObject("key") ?: return
    // A key, a line id and a target zone are required, and a line already carried is not announced
    // again.
    if (line.isEmpty() || zone.isEmpty() || lines.containsKey(line)) return
    val table = MeshCore.chirpTable()
    val now = System.currentTimeMillis()
    val nm = name(c)
    // rebuild the floor take for the air
    val nt = JSONObject().put("t", "chirp-floor").put("line", line).put("who", d.optString("who"))
      .put("op", "take").put("at", now).put("to", JSONArray().put(zone))
      .put("keys", JSONArray().put(JSONObject().put("to", zone)
        .put("key_id", key.optString("key_id")).put("epk", key.optString("epk"))
        .put("iv", key.optString("iv")).put("ct", key.optString("ct"))))
      .put("card", d.optJSONObject("card")).put("sig", d.optString("sig")).put("hop", 0).put("gwn", nm)
    val known = MeshChirp.targets(table, nt, null, now)
    log("line down ${line.take(6)} toward ${known.size} phone(s)")
    // When no nearby phone is known for the zone, no line is created.
    if (known.isEmpty()) return
    val l = Line(line, "down", d.optString("url"))
    l.air.addAll(known); l.zoneId = zone; l.netId = d.optString("who"); l.gwn = nm
    lines[line] = l
    MeshCore.chirpNoteRelay().join(line, known, now)
    fun tell() = broadcastAir(l, nt)
    tell()
    // retell until joined, JOIN_WAIT_MS passes or the line is replaced
    l.reopen = executor.scheduleAtFixedRate({
      if (l.joined || System.currentTimeMillis() - now >= JOIN_WAIT_MS || lines[line] !== l) { l.reopen?.cancel(false); return@scheduleAtFixedRate }
      tell()
    }, ChirpNote.REOPEN_MS, ChirpNote.REOPEN_MS, TimeUnit.MILLISECONDS)
  }

  private fun room(c: Context, l: Line) {
    val hdrs = auth(c) ?: return
    l.ws = ChirpSocket(webSocketBase(c) + l.url, hdrs, object : ChirpSocket.Listener {
      override fun open(s: ChirpSocket) {
        // Announces opus as false; up-lines, which start talking, then claim the floor.
        s.send(JSONObject().put("t", "caps").put("opus", false).toString())
        if (l.talking) s.send("{\"t\":\"take\"}")
      }
      override fun text(s: ChirpSocket, t: String) {
        if (t == "pong") return
        val j = try { JSONObject(t) } catch (e: Exception) { return }
        executor.execute { roomIn(l, j) }
      }
      override fun binary(s: ChirpSocket, b: ByteArray) {
        // Frames under 32 bytes are ignored.
        if (b.size < 32) return
        l.at = System.currentTimeMillis()
        // 4-byte sequence number, then the sealed note; stamp the local clock in
        val seq = (b[0].toLong() and 0xff) shl 24 or ((b[1].toLong() and 0xff) shl 16) or ((b[2].toLong() and 0xff) shl 8) or (b[3].toLong() and 0xff)
        val note = ChirpNote.voice(l.id, seq, System.currentTimeMillis(), b.copyOfRange(4, b.size))
        // Notes larger than 255 bytes are not forwarded to the air.
        if (note.size <= 255) {
          l.notesOut++
          for (to in l.air) MeshAware.noteVoice(to.removePrefix("aw:"), note)
        }
      }
      override fun closed(s: ChirpSocket) {
        executor.execute {
          // Skips lines already ended or replaced, and sockets that close() has already cleared.
          if (lines[l.id] !== l || l.ws !== s) return@execute
          broadcastAir(l, floor(l.id, "end", l.netId, l.zoneId, l.gwn))
          end(l, "room closed")
        }
      }
    }).connect()
  }

  /**
   * Translates room events into floor messages for the air peers; any room message counts as
   * activity.
   */
  private fun roomIn(l: Line, d: JSONObject) {
    l.at = System.currentTimeMillis()
    when (d.optString("t")) {
      "floor" -> broadcastAir(l, floor(l.id, "take", l.netId, l.zoneId, l.gwn))
      "free" -> {
        val reason = d.optString("reason")
        // An up-line still talking forwards a free only when the free carries a reason.
        if (reason.isNotEmpty() || l.dir == "down" || !l.talking) broadcastAir(l, floor(l.id, "free", l.netId, l.zoneId, l.gwn))
      }
      // two or more in the room on an up-line: the call has connected
      "hello" -> if ((d.optJSONArray("who")?.length() ?: 0) >= 2 && l.dir == "up")
        broadcastAir(l, floor(l.id, "join", l.netId, l.zoneId, l.gwn))
      "join" -> if (l.dir == "up")
        broadcastAir(l, floor(l.id, "join", l.netId, l.zoneId, l.gwn))
      "end" -> { broadcastAir(l, floor(l.id, "end", l.netId, l.zoneId, l.gwn)); end(l, "ended") }
      "error" -> broadcastAir(l, floor(l.id, "na", l.netId, l.zoneId, l.gwn))
    }
  }

  // ─── air control ────────────────────────────────────────────────────

  /** control heard from the air for a line this gateway carries */
  private fun airControl(l: Line, from: String, f: JSONObject) {
    l.at = System.currentTimeMillis()
    l.air.add(from)
    val s = l.ws
    when (f.optString("op")) {
      "take" -> { l.talking = true; if (s != null) uploadExecutor.execute { s.send("{\"t\":\"take\"}") } }
      "free" -> { l.talking = false; if (s != null) uploadExecutor.execute { s.send("{\"t\":\"free\"}") } }
      // a down-line opens its room socket on the first join heard from the air
      "join" -> if (l.dir == "down" && !l.joined) {
        l.joined = true
        l.reopen?.cancel(false)
        // Without a saved context no room socket is opened, but joined stays set.
        app?.let { room(it, l) }
        log("join from the air: room socket for ${l.id.take(6)}")
      }
      "end", "busy" -> end(l, f.optString("op"))
    }
  }

  // ─── air voice in, floor notes out ──────────────────────────────────

  /** forwards air voice onto a carried line; true when the line is ours */
  fun voiceIn(v: ChirpNote.Voice): Boolean {
    // Voice for lines this gateway does not carry returns false; a carried line without a socket
    // yet swallows the note.
    val l = lines[v.line] ?: return false
    val s = l.ws ?: return true
    val now = System.currentTimeMillis()
    l.at = now
    l.notesIn++
    // 4-byte sequence number, then the sealed note
    val frame = ByteArray(4 + v.sealed.size)
    // Same 4-byte big-endian layout that room() decodes.
    frame[0] = (v.seq shr 24).toByte(); frame[1] = (v.seq shr 16).toByte()
    frame[2] = (v.seq shr 8).toByte(); frame[3] = v.seq.toByte()
    System.arraycopy(v.sealed, 0, frame, 4, v.sealed.size)
    uploadExecutor.execute {
      // drop notes that waited too long to be sent
      if (System.currentTimeMillis() - now > ChirpNote.VOICE_AGE_MS) { l.droppedOld++; return@execute }
      s.send(frame)
    }
    return true
  }

  private fun end(l: Line, why: String) {
    // Removes the entry only if it still maps to this Line, so a replacement with the same id
    // survives.
    lines.remove(l.id, l)
    log("line ${l.id.take(6)} ${l.dir} over ($why): notes up ${l.notesIn}, down ${l.notesOut}, dropped late ${l.droppedOld}")
    l.close()
  }
}
