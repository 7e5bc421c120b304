// Stand-in for Nearby Connections' ConnectionsClient (play-services-nearby is not served, and
// this machine has no Bluetooth or Wi-Fi radio): a small working radio replacement. An
// advertiser listens on a loopback TCP port and announces itself as a file in a shared folder
// (system property "padd.nearby.dir", default <java.io.tmpdir>/padd-nearby), one sub-folder per
// service id; discoverers with the same service id read that folder, so two app instances on this
// machine find each other, connect over loopback, accept on both sides and exchange byte
// payloads, with the callbacks and status codes of the real client. Callbacks run in order on
// the client's own thread; Tasks are the real play-services-tasks.
package com.google.android.gms.nearby.connection

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class ConnectionsClient internal constructor(private val c: Context) {
    private val events = Executors.newSingleThreadExecutor()
    private val io = Executors.newCachedThreadPool()
    private val timer = Executors.newSingleThreadScheduledExecutor()
    private val myId = (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")

    @Volatile private var server: ServerSocket? = null
    @Volatile private var advFile: File? = null
    @Volatile private var advLife: ConnectionLifecycleCallback? = null
    @Volatile private var advTouch: ScheduledFuture<*>? = null
    @Volatile private var scan: ScheduledFuture<*>? = null
    private val found = ConcurrentHashMap<String, JSONObject>()
    private val links = ConcurrentHashMap<String, Link>()

    private inner class Link(val eid: String, val sock: Socket, val life: ConnectionLifecycleCallback) {
        private val out = DataOutputStream(sock.getOutputStream())
        @Volatile var payloads: PayloadCallback? = null
        @Volatile var here = false
        @Volatile var there = false
        @Volatile var connected = false
        @Volatile var over = false

        fun write(type: Int, body: ByteArray): Boolean = try {
            synchronized(out) { out.writeByte(type); out.writeInt(body.size); out.write(body); out.flush() }
            true
        } catch (_: Exception) { false }

        fun read() {
            val inp = DataInputStream(sock.getInputStream())
            try {
                while (!over) {
                    val type = inp.readUnsignedByte()
                    val body = ByteArray(inp.readInt()).also { inp.readFully(it) }
                    when (type) {
                        ACCEPT -> { there = true; up(this) }
                        REJECT -> { over = true; events.execute { life.onConnectionResult(eid, ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED))) } }
                        DATA -> if (connected) {
                            val id = java.nio.ByteBuffer.wrap(body, 0, 8).long
                            val b = body.copyOfRange(8, body.size)
                            events.execute {
                                payloads?.onPayloadReceived(eid, Payload.received(id, b))
                                payloads?.onPayloadTransferUpdate(eid, PayloadTransferUpdate(id, PayloadTransferUpdate.Status.SUCCESS, b.size.toLong(), b.size.toLong()))
                            }
                        }
                        BYE -> break
                    }
                }
            } catch (_: Exception) {}
            gone(this, notify = true)
        }
    }

    private fun up(l: Link) {
        if (!l.here || !l.there || l.connected) return
        l.connected = true
        events.execute {
            l.life.onConnectionResult(l.eid, ConnectionResolution(Status(ConnectionsStatusCodes.SUCCESS)))
            l.life.onBandwidthChanged(l.eid, BandwidthInfo(1))
        }
    }

    private fun gone(l: Link, notify: Boolean) {
        val was = l.over
        l.over = true
        try { l.sock.close() } catch (_: Exception) {}
        if (links[l.eid] === l) links.remove(l.eid)
        if (!notify || was) return
        events.execute {
            if (l.connected) l.life.onDisconnected(l.eid)
            else l.life.onConnectionResult(l.eid, ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_ENDPOINT_IO_ERROR)))
        }
    }

    private fun done(): Task<Void?> = TaskCompletionSource<Void?>().apply { setResult(null) }.task

    private fun failed(code: Int): Task<Void?> =
        TaskCompletionSource<Void?>().apply { setException(ApiException(Status(code))) }.task

    private fun open(eid: String, sock: Socket, life: ConnectionLifecycleCallback, name: String, incoming: Boolean) {
        val l = Link(eid, sock, life)
        links[eid]?.let { gone(it, notify = false) }
        links[eid] = l
        events.execute { life.onConnectionInitiated(eid, ConnectionInfo(name, incoming)) }
        io.execute { l.read() }
    }

    /**
     * The options argument is never read, so its strategy and low-power setting have no effect
     * here; the real client applies the strategy, and advertisers and discoverers must use the
     * same one to find each other.
     */
    fun startAdvertising(name: String, serviceId: String, life: ConnectionLifecycleCallback, options: AdvertisingOptions): Task<Void?> {
        if (server != null) return failed(ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING)
        val ss = try { ServerSocket(0, 50, InetAddress.getLoopbackAddress()) } catch (_: Exception) { return failed(ConnectionsStatusCodes.STATUS_ENDPOINT_IO_ERROR) }
        server = ss; advLife = life
        val f = File(File(dir(), serviceId).apply { mkdirs() }, "$myId.json")
        f.writeText(JSONObject().put("name", name).put("port", ss.localPort).toString())
        advFile = f
        // The announcement is kept fresh while advertising; a stale one is taken as gone.
        advTouch = timer.scheduleWithFixedDelay({ f.setLastModified(System.currentTimeMillis()) }, FRESH_MS / 3, FRESH_MS / 3, TimeUnit.MILLISECONDS)
        io.execute {
            while (!ss.isClosed) {
                val sock = try { ss.accept() } catch (_: Exception) { break }
                io.execute {
                    try {
                        val inp = DataInputStream(sock.getInputStream())
                        if (inp.readUnsignedByte() != HELLO) { sock.close(); return@execute }
                        val hello = JSONObject(String(ByteArray(inp.readInt()).also { inp.readFully(it) }))
                        val l = advLife ?: run { sock.close(); return@execute }
                        open(hello.optString("id"), sock, l, hello.optString("name"), incoming = true)
                    } catch (_: Exception) { try { sock.close() } catch (_: Exception) {} }
                }
            }
        }
        return done()
    }

    fun stopAdvertising() {
        advTouch?.cancel(false); advTouch = null
        try { server?.close() } catch (_: Exception) {}
        server = null
        advFile?.delete(); advFile = null
    }

    /**
     * The options are ignored here too, and endpoints are found by polling the shared folder every
     * 500 ms rather than by radio; an announcement not refreshed for over ten seconds is reported
     * lost.
     */
    fun startDiscovery(serviceId: String, cb: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void?> {
        if (scan != null) return failed(ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING)
        val folder = File(dir(), serviceId)
        scan = timer.scheduleWithFixedDelay({
            val now = System.currentTimeMillis()
            val seen = HashMap<String, JSONObject>()
            folder.listFiles()?.forEach { f ->
                val eid = f.name.removeSuffix(".json")
                if (eid == myId || !f.name.endsWith(".json") || now - f.lastModified() > FRESH_MS) return@forEach
                try { seen[eid] = JSONObject(f.readText()) } catch (_: Exception) {}
            }
            for ((eid, o) in seen) if (found.put(eid, o) == null)
                events.execute { cb.onEndpointFound(eid, DiscoveredEndpointInfo(serviceId, o.optString("name"))) }
            for (eid in found.keys.toList()) if (eid !in seen) {
                found.remove(eid)
                events.execute { cb.onEndpointLost(eid) }
            }
        }, 0, 500, TimeUnit.MILLISECONDS)
        return done()
    }

    fun stopDiscovery() {
        scan?.cancel(false); scan = null
        found.clear()
    }

    /**
     * ConnectionOptions are ignored, so the link never moves to a faster medium after its first
     * onBandwidthChanged, unlike the real client, which can upgrade a connection's bandwidth.
     */
    fun requestConnection(name: String, endpointId: String, life: ConnectionLifecycleCallback, options: ConnectionOptions): Task<Void?> {
        if (links[endpointId]?.connected == true) return failed(ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT)
        val adv = found[endpointId] ?: return failed(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
        val tcs = TaskCompletionSource<Void?>()
        io.execute {
            try {
                val sock = Socket(InetAddress.getLoopbackAddress(), adv.optInt("port"))
                val hello = JSONObject().put("id", myId).put("name", name).toString().toByteArray()
                DataOutputStream(sock.getOutputStream()).apply { writeByte(HELLO); writeInt(hello.size); write(hello); flush() }
                open(endpointId, sock, life, adv.optString("name"), incoming = false)
                tcs.setResult(null)
            } catch (_: Exception) {
                tcs.setException(ApiException(Status(ConnectionsStatusCodes.STATUS_ENDPOINT_IO_ERROR)))
            }
        }
        return tcs.task
    }

    fun acceptConnection(endpointId: String, payloads: PayloadCallback): Task<Void?> {
        val l = links[endpointId] ?: return failed(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
        l.payloads = payloads
        l.here = true
        if (!l.write(ACCEPT, ByteArray(0))) { gone(l, notify = true); return failed(ConnectionsStatusCodes.STATUS_ENDPOINT_IO_ERROR) }
        up(l)
        return done()
    }

    fun rejectConnection(endpointId: String): Task<Void?> {
        val l = links[endpointId] ?: return failed(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
        l.write(REJECT, ByteArray(0))
        gone(l, notify = false)
        events.execute { l.life.onConnectionResult(endpointId, ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED))) }
        return done()
    }

    /**
     * There is no size check on byte payloads, unlike the real client, which caps them at
     * ConnectionsClient.MAX_BYTES_DATA_SIZE; a payload with no bytes goes out as an empty one.
     */
    fun sendPayload(endpointId: String, payload: Payload): Task<Void?> {
        val l = links[endpointId]?.takeIf { it.connected } ?: return failed(ConnectionsStatusCodes.STATUS_NOT_CONNECTED_TO_ENDPOINT)
        val b = payload.asBytes() ?: ByteArray(0)
        val body = java.nio.ByteBuffer.allocate(8 + b.size).putLong(payload.id).put(b).array()
        if (!l.write(DATA, body)) {
            events.execute { l.payloads?.onPayloadTransferUpdate(endpointId, PayloadTransferUpdate(payload.id, PayloadTransferUpdate.Status.FAILURE, b.size.toLong(), 0)) }
            gone(l, notify = true)
            return failed(ConnectionsStatusCodes.STATUS_ENDPOINT_IO_ERROR)
        }
        // The sender hears SUCCESS as soon as the frame is written to its own socket, before the
        // other side has read it, whereas the real client reports success once the transfer is
        // complete.
        events.execute { l.payloads?.onPayloadTransferUpdate(endpointId, PayloadTransferUpdate(payload.id, PayloadTransferUpdate.Status.SUCCESS, b.size.toLong(), b.size.toLong())) }
        return done()
    }

    fun disconnectFromEndpoint(endpointId: String) {
        val l = links[endpointId] ?: return
        l.write(BYE, ByteArray(0))
        gone(l, notify = false)
    }

    fun stopAllEndpoints() {
        stopAdvertising()
        stopDiscovery()
        for (l in links.values.toList()) { l.write(BYE, ByteArray(0)); gone(l, notify = false) }
    }

    private companion object {
        const val HELLO = 1
        const val ACCEPT = 2
        const val REJECT = 3
        const val DATA = 4
        const val BYE = 5
        const val FRESH_MS = 10_000L

        fun dir(): File = File(System.getProperty("padd.nearby.dir") ?: File(System.getProperty("java.io.tmpdir"), "padd-nearby").path)
    }
}
