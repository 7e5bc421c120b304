package com.talnezo.app.chirp

import org.json.JSONObject

// Listener for the live sync socket.
internal class LiveSyncListener : ChirpSocket.Listener {
    /**
     * The socket is cleared only if it is still the current one, so a stale socket closing never
     * wipes a newer connection.
     */
    override fun closed(s: ChirpSocket) { ChirpCore.exec.execute { if (ChirpCore.live === s) ChirpCore.live = null } }
    override fun text(s: ChirpSocket, t: String) {
      if (t == "pong") return
      // Keepalive replies and non-JSON text are dropped.
      val m = try { JSONObject(t) } catch (e: Exception) { return }
      // Work runs on ChirpCore.exec, serialised with other core state. Unknown ops are ignored.
      ChirpCore.exec.execute {
        when (m.optString("op")) {
          // Direct chirp over the live socket.
          "chirp" -> ChirpCore.netIncoming(m)
          // A peer's chirp request, surfaced to JS as chirpAsk.
          "chirp-ask" -> ChirpCore.emit("chirpAsk", JSONObject()
            .put("from", m.optString("from"))
            .put("name", m.optString("name"))
            .put("username", m.optString("username")))
        }
      }
    }
  }
