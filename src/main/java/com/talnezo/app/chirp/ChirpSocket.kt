/*
 * Wraps one okhttp WebSocket to the relay and forwards its events to a Listener. connect builds
 * the request, skipping any header whose value is empty, and must run before send; until then send
 * returns false. A local close, the server's close and a failure all end in gone, whose over flag
 * lets Listener.closed run at most once per instance. All instances share one client that pings
 * every 20 seconds.
 */
package com.talnezo.app.chirp

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/** A WebSocket to the relay (okhttp): text and binary frames both ways; closed fires once, on close or failure. */
class ChirpSocket(private val url: String, private val headers: Map<String, String>, private val listener: Listener) {
    interface Listener {
        fun open(s: ChirpSocket) {}
        fun text(s: ChirpSocket, t: String) {}
        fun binary(s: ChirpSocket, b: ByteArray) {}
        fun closed(s: ChirpSocket) {}
    }

    @Volatile private var ws: WebSocket? = null
    @Volatile private var over = false

    private fun gone() {
        // Once over is set, later closing events from okhttp are ignored, so a close followed by a
        // failure reports once.
        if (over) return
        over = true
        listener.closed(this)
    }

    fun connect(): ChirpSocket {
        val req = Request.Builder().url(url).apply { headers.forEach { (k, v) -> if (v.isNotEmpty()) header(k, v) } }.build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = listener.open(this@ChirpSocket)
            override fun onMessage(webSocket: WebSocket, text: String) = listener.text(this@ChirpSocket, text)
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = listener.binary(this@ChirpSocket, bytes.toByteArray())
            // On the server's close frame the socket replies with a normal 1000 close and reports
            // closed at once, without waiting for onClosed.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone() }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()
        })
        return this
    }

    /**
     * Returns false before connect; okhttp's send also returns false once the socket is closing or
     * its outgoing queue is full.
     */
    fun send(t: String): Boolean = ws?.send(t) ?: false

    fun send(b: ByteArray): Boolean = ws?.send(b.toByteString()) ?: false

    fun close() {
        // The close frame is queued and gone runs right away, so the listener hears closed before
        // okhttp finishes closing.
        ws?.close(1000, null)
        gone()
    }

    private companion object {
        val client: OkHttpClient = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    }
}
