/*
 * Exercises MeshAware's link layer without real Wi-Fi Aware. The manager is reported unavailable,
 * and a loopback socket pair handed to MeshAware.opened stands in for the network socket. The sink
 * records opened, frame and closed callbacks in a queue, and the test polls that queue with
 * timeouts. Frames go both ways as a 4-byte length followed by the payload. After the far end
 * closes, the test checks that the peer is still held for a relink. MeshAware.stop runs in finally
 * so no threads outlive the test.
 */
package com.talnezo.app.mesh

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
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

/** The Wi-Fi Aware link the mesh rides on: its frames and bookkeeping. */
@RunWith(RobolectricTestRunner::class)
class MeshLinksTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun anAwareLinkCarriesFramesAndItsPeerStaysHeldWhileRelinking() {
        // Callbacks arrive on MeshAware's threads, so a blocking queue hands them to the test.
        val events = LinkedBlockingQueue<String>()
        // With Aware unavailable, start sets up its handler and sink but attaches to nothing real.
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
            // seenAt is now, so the peer counts as recently discovered.
            val peer = MeshAware.Peer("them.dev2").apply { seenAt = System.currentTimeMillis() }
            MeshAware.peers[peer.name] = peer
            val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
            val far = Socket(InetAddress.getLoopbackAddress(), server.localPort)
            // The accepted socket becomes the link; the two null arguments are left unset here.
            MeshAware.opened(peer, server.accept(), null, null)
            // The handler's looper is idled so the posted opened callback runs.
            org.robolectric.Shadows.shadowOf(MeshAware.handler!!.looper).idle()
            assertEquals("opened", events.poll(5, TimeUnit.SECONDS))
            assertEquals(1, MeshAware.openLinks())
            // writeInt gives a 4-byte big-endian length, 2 here, followed by "hi".
            DataOutputStream(far.getOutputStream()).apply { writeInt(2); write("hi".toByteArray()); flush() }
            assertEquals("frame:hi", events.poll(5, TimeUnit.SECONDS))
            assertTrue(peer.link!!.send("yo".toByteArray()))
            val inp = DataInputStream(far.getInputStream())
            // The link's reply is framed the same way, so the test reads the length and then
            // exactly that many bytes.
            assertArrayEquals("yo".toByteArray(), ByteArray(inp.readInt()).also { inp.readFully(it) })
            far.close()
            // The pause lets the reader thread see the close before the looper is idled.
            Thread.sleep(300)
            org.robolectric.Shadows.shadowOf(MeshAware.handler!!.looper).idle()
            assertEquals("closed", events.poll(5, TimeUnit.SECONDS))
            assertEquals(0, MeshAware.openLinks())
            // dropped a moment ago and still discovered: held for a relink, so Bluetooth waits
            assertTrue(MeshAware.btHeld("them.dev2"))
            // The relink check also answers true for them.dev9, a different name that shares the
            // part before the dot.
            assertTrue(MeshAware.relinkingPerson("them.dev9"))
        } finally { MeshAware.stop(app) }
    }
}
