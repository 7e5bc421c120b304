/*
 * Connects one line's room socket to ChirpCore. On open it sends the opus capability and, if the
 * line is still current and holding, a take. Text frames other than pong go to ctrl on exec.
 * Binary frames of at least 32 bytes are split into a 4-byte big-endian sequence and a payload for
 * heard. On close the line ends unless it was replaced or is notavail or cap.
 */
package com.talnezo.app.chirp

import org.json.JSONObject

// Listener for a line's room socket.
internal class RoomListener(private val line: ChirpCore.Line) : ChirpSocket.Listener { override fun open(s: ChirpSocket) {
      s.send(JSONObject().put("t", "caps").put("opus", ChirpAudio.canOpus).toString())
      ChirpCore.exec.execute { if (ChirpCore.line === line && line.holding) s.send("{\"t\":\"take\"}") }
    }
    override fun text(s: ChirpSocket, t: String) {
      if (t == "pong") return
      val m = try { JSONObject(t) } catch (e: Exception) { return }
      ChirpCore.exec.execute { ChirpCore.ctrl(line, m) }
    }
    override fun binary(s: ChirpSocket, b: ByteArray) {
      if (b.size < 32) return
      // Bytes 00 00 01 02 give seq 258.
      val seq = ((b[0].toLong() and 0xFF) shl 24) or ((b[1].toLong() and 0xFF) shl 16) or
        ((b[2].toLong() and 0xFF) shl 8) or (b[3].toLong() and 0xFF)
      // heard runs on the socket's callback thread rather than exec, and a missing talker becomes
      // an empty string.
      ChirpCore.heard(line, line.talker?.first ?: "", seq, b.copyOfRange(4, b.size))
    }
    override fun closed(s: ChirpSocket) {
      ChirpCore.exec.execute {
        if (ChirpCore.line !== line || line.ws !== s) return@execute
        if (line.state == "notavail" || line.state == "cap") return@execute
        ChirpCore.endLine(line)
      }
    } }
