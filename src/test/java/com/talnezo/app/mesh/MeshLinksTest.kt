package com.talnezo.app.mesh

import com.google.android.gms.nearby.connection.BandwidthInfo
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionOptions
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.google.android.gms.nearby.Nearby
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The links the mesh rides on: the Nearby stand-in between two ends, and a Wi-Fi Aware link's bookkeeping. */
@RunWith(RobolectricTestRunner::class)
class MeshLinksTest {
    private val app = RuntimeEnvironment.getApplication()

    private class End(name: String) {
        val seen = LinkedBlockingQueue<String>()
        val life = object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) { seen += "init:${info.endpointName}:${info.isIncomingConnection}" }
            override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) { seen += "result:${resolution.status.statusCode}" }
            override fun onDisconnected(endpointId: String) { seen += "gone" }
            override fun onBandwidthChanged(endpointId: String, info: BandwidthInfo) {}
        }
        val payloads = object : PayloadCallback() {
            override fun onPayloadReceived(endpointId: String, payload: Payload) { seen += "bytes:" + String(payload.asBytes()!!) }
            override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
        }
        fun next(prefix: String): String { while (true) { val s = seen.poll(5, TimeUnit.SECONDS) ?: return "timeout"; if (s.startsWith(prefix)) return s } }
    }

    @Test
    fun twoEndsFindEachOtherConnectAndExchangePayloadsThroughTheSharedFolder() {
        System.setProperty("padd.nearby.dir", Files.createTempDirectory("nearby").toString())
        val a = Nearby.getConnectionsClient(app); val b = Nearby.getConnectionsClient(app)
        val ea = End("A"); val eb = End("B")
        a.startAdvertising("phone-a", "svc", ea.life, AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
        val found = LinkedBlockingQueue<Pair<String, String>>()
        b.startDiscovery("svc", object : EndpointDiscoveryCallback() {
            override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) { found += endpointId to info.endpointName }
            override fun onEndpointLost(endpointId: String) {}
        }, DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
        val (aId, aName) = found.poll(5, TimeUnit.SECONDS)!!
        assertEquals("phone-a", aName)
        b.requestConnection("phone-b", aId, eb.life, ConnectionOptions.Builder().build())
        assertEquals("init:phone-a:false", eb.next("init"))
        val inA = ea.next("init")
        assertEquals("init:phone-b:true", inA)
        // both sides accept before the link is up
        val bId = a.javaClass.getDeclaredField("links").let { it.isAccessible = true; (it.get(a) as Map<*, *>).keys.single() as String }
        b.acceptConnection(aId, eb.payloads)
        a.acceptConnection(bId, ea.payloads)
        assertEquals("result:0", ea.next("result")); assertEquals("result:0", eb.next("result"))
        b.sendPayload(aId, Payload.fromBytes("hello".toByteArray()))
        assertEquals("bytes:hello", ea.next("bytes"))
        b.disconnectFromEndpoint(aId)
        assertEquals("gone", ea.next("gone"))
        assertEquals(8005, runCatching { b.sendPayload(aId, Payload.fromBytes(ByteArray(1))) }.let {
            (it.getOrThrow().exception as com.google.android.gms.common.api.ApiException).statusCode })
        a.stopAllEndpoints(); b.stopAllEndpoints()
    }

    @Test
    fun anAwareLinkCarriesFramesAndItsPeerStaysHeldWhileRelinking() {
        val events = LinkedBlockingQueue<String>()
        org.robolectric.Shadows.shadowOf(app.getSystemService(android.net.wifi.aware.WifiAwareManager::class.java)).setAvailable(false)
        MeshAware.start(app, "me.dev1", object : MeshAware.Sink {
            override fun opened(l: MeshAware.Link) { events += "opened" }
            override fun frame(l: MeshAware.Link, bytes: ByteArray) { events += "frame:" + String(bytes) }
            override fun busy(l: MeshAware.Link) = false
            override fun wants(name: String) = false
            override fun chirpHere(name: String, o: JSONObject) {}
            override fun chirpNote(name: String?, b: ByteArray) {}
            override fun altNote(text: String) {}
            override fun chirpCtl(name: String, o: JSONObject) {}
            override fun refused() {}
            override fun closed(l: MeshAware.Link) { events += "closed" }
        })
        try {
            // not attached: nothing to send notes over
            assertEquals(0, MeshAware.noteCtl("them.dev2", JSONObject().put("t", "chirp-floor")))
            val peer = MeshAware.Peer("them.dev2").apply { seenAt = System.currentTimeMillis() }
            MeshAware.peers[peer.name] = peer
            val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
            val far = Socket(InetAddress.getLoopbackAddress(), server.localPort)
            MeshAware.opened(peer, server.accept(), null, null)
            org.robolectric.Shadows.shadowOf(MeshAware.handler!!.looper).idle()
            assertEquals("opened", events.poll(5, TimeUnit.SECONDS))
            assertEquals(1, MeshAware.openLinks())
            DataOutputStream(far.getOutputStream()).apply { writeInt(2); write("hi".toByteArray()); flush() }
            assertEquals("frame:hi", events.poll(5, TimeUnit.SECONDS))
            assertTrue(peer.link!!.send("yo".toByteArray()))
            val inp = DataInputStream(far.getInputStream())
            assertArrayEquals("yo".toByteArray(), ByteArray(inp.readInt()).also { inp.readFully(it) })
            far.close()
            Thread.sleep(300)
            org.robolectric.Shadows.shadowOf(MeshAware.handler!!.looper).idle()
            assertEquals("closed", events.poll(5, TimeUnit.SECONDS))
            assertEquals(0, MeshAware.openLinks())
            // dropped a moment ago and still discovered: held for a relink, so Bluetooth waits
            assertTrue(MeshAware.btHeld("them.dev2"))
            assertTrue(MeshAware.relinkingPerson("them.dev9"))
        } finally { MeshAware.stop(app) }
    }
}
