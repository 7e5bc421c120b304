package com.talnezo.app.baby

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Baby monitor — the receiver half.
 *
 * A tiny raw-socket HTTP server that accepts POST /mon. Each request
 * body is handed to [onRequest] under a fresh request id; the request
 * is parked as a pending future until [reply] answers it, or is
 * answered 504 after 15 s. Anything else gets a 404.
 */
class MonitorServer(
    private val onRequest: (rid: String, bodyJson: String) -> Unit) {

    private var sock: ServerSocket? = null
    private val pool = Executors.newFixedThreadPool(4)
    private val waiting = ConcurrentHashMap<String,
        CompletableFuture<Pair<Int, String>>>()
    private val next = AtomicInteger(1)

    val port: Int get() = sock?.localPort ?: 0

    /** Bind [want] (or one of the next ports on clash, else any free port) and serve. Returns the port. */
    fun start(want: Int): Int {
        if (sock != null) return port
        var s: ServerSocket? = null
        for (p in want until want + 10) {
            try {
                s = ServerSocket(p, 16, InetAddress.getByName("0.0.0.0")); break
            } catch (e: Exception) { /* try the next port */ }
        }
        val srv = s ?: ServerSocket(0, 16, InetAddress.getByName("0.0.0.0"))
        sock = srv
        Thread({
            while (!srv.isClosed) {
                try {
                    val c = srv.accept()
                    pool.execute { serve(c) }
                } catch (e: Exception) {}
            }
        }, "padd-mon-server").start()
        return srv.localPort
    }

    /** Closes the server and releases every waiting request. */
    fun stop() {
        try { sock?.close() } catch (e: Exception) {}
        sock = null
        // Answer still-waiting requests with 503 instead of letting them time out.
        for (f in waiting.values) f.complete(503 to "{}")
        waiting.clear()
    }

    /** Answer the parked request [rid]. */
    fun reply(rid: String, status: Int, body: String) {
        waiting.remove(rid)?.complete(status to body)
    }

    // ───────────────────── wire ─────────────────────

    private fun serve(c: Socket) {
        c.use {
            try {
                it.soTimeout = 10_000
                val inp = BufferedInputStream(it.getInputStream())
                val head = readHead(inp) ?: return
                val lines = head.split("\r\n")
                val req = lines.first().split(" ")
                var clen = 0
                for (ln in lines.drop(1)) {
                    val colon = ln.indexOf(':')
                    if (colon > 0 && ln.substring(0, colon).trim().equals("content-length", true))
                        clen = ln.substring(colon + 1).trim().toIntOrNull() ?: 0
                }
                if (req.size >= 2 && req[0] == "POST" && req[1] == "/mon" && clen in 1..64_000) {
                    val body = ByteArray(clen)
                    var got = 0
                    while (got < clen) {
                        val n = inp.read(body, got, clen - got)
                        if (n < 0) break
                        got += n
                    }
                    if (got < clen) { write(it, 400, "{}"); return }
                    val rid = "r" + next.getAndIncrement()
                    val fut = CompletableFuture<Pair<Int, String>>()
                    waiting[rid] = fut
                    onRequest(rid, String(body, Charsets.UTF_8))
                    val res = try { fut.get(15, TimeUnit.SECONDS) }
                        catch (e: Exception) { 504 to "{}" }
                    finally { waiting.remove(rid) }
                    write(it, res.first, res.second)
                } else {
                    write(it, 404, "{}")
                }
            } catch (e: Exception) { /* dropped connection */ }
        }
    }

    /** Reads up to the blank line ending the request head (at most 8 KiB). */
    private fun readHead(inp: BufferedInputStream): String? {
        val buf = ByteArrayOutputStream()
        var tail = 0
        while (buf.size() < 8192) {
            val b = inp.read()
            if (b < 0) return null
            buf.write(b); tail = ((tail shl 8) or b)
            if (tail == 0x0D0A0D0A)
                return String(buf.toByteArray(), Charsets.ISO_8859_1).trimEnd()
        }
        return null
    }

    private fun write(s: Socket, status: Int, body: String) {
        val b = body.toByteArray(Charsets.UTF_8)
        val out = s.getOutputStream()
        out.write(("HTTP/1.1 $status X\r\nContent-Type: application/json\r\n")
            .toByteArray(Charsets.ISO_8859_1))
        out.write(("Content-Length: " + b.size + "\r\nCache-Control: no-store\r\n" +
            "Connection: close\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
        out.write(b); out.flush()
    }
}
