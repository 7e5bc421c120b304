/*
 * Tests the chirp building blocks and one inbound voice path. ChirpSeal wraps a line key to a
 * device's P-256 public key so that PageSeal can unwrap it, and seals frames so they open only
 * under the same key, line id and sequence. ChirpSeq measures sequences across the 32-bit wrap,
 * and ChirpAudio.Jitter releases frames in order while counting gaps. The last test installs a
 * line on ChirpCore's executor, feeds a sealed frame through meshIn, and clears the line on that
 * same executor afterwards.
 */
package com.talnezo.app.chirp

import com.talnezo.app.pages.PageKey
import com.talnezo.app.pages.PageSeal
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The keys, seals and sequence numbers chirp lines rest on, and a voice frame's way in. */
@RunWith(RobolectricTestRunner::class)
class ChirpRulesTest {
    /**
     * Fits a BigInteger into exactly 32 big-endian bytes. toByteArray may add a leading zero sign
     * byte, giving 33 bytes, which the copy drops; a value below 2^248 comes back as 31 bytes and
     * is left-padded with one zero.
     */
    private fun c32(b: BigInteger) = b.toByteArray().let { if (it.size >= 32) it.copyOfRange(it.size - 32, it.size) else ByteArray(32 - it.size) + it }

    @Test
    fun aLineKeyWrappedToADeviceKeyOpensWithPageSeal() {
        // Each run uses a fresh secp256r1 key pair from the platform's EC provider, so the test
        // depends on no stored key.
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val pub = kp.public as ECPublicKey
        // The device key id comes from the raw public key, so the wrap's keyId must equal mine.kid
        // for unwrap to find the right key.
        val raw = PageSeal.rawOf(c32(pub.w.affineX), c32(pub.w.affineY))
        val mine = PageSeal.Key("acct1", PageSeal.kidOf(raw), c32((kp.private as ECPrivateKey).s))
        val lineId = ChirpSeal.newId()
        val key = ChirpSeal.newKey()
        // The wrap takes the public key as standard Base64 and binds the context "chirp:<lineId>",
        // which unwrap must be given again.
        val w = ChirpSeal.wrap(Base64.getEncoder().encodeToString(raw), "acct1", "chirp:$lineId", key)
        assertEquals(mine.kid, w.keyId)
        assertArrayEquals(key, PageSeal.unwrap(mine, "chirp:$lineId", w))
        // wrapped for one line, it does not open for another
        assertEquals(null, runCatching { PageSeal.unwrap(mine, "chirp:other", w) }.getOrNull())
    }

    @Test
    fun framesOpenOnlyUnderTheirLineAndSequence() {
        val key = ChirpSeal.newKey()
        val sealed = ChirpSeal.seal(key, "line1", 42, byteArrayOf(1, 2, 3))
        // Sealing adds a fixed 28 bytes, so a 3-byte frame becomes 31.
        assertEquals(3 + 28, sealed.size)
        assertArrayEquals(byteArrayOf(1, 2, 3), ChirpSeal.open(key, "line1", 42, sealed))
        // A wrong sequence, line id or key makes open return null rather than throw.
        assertNull(ChirpSeal.open(key, "line1", 43, sealed))
        assertNull(ChirpSeal.open(key, "line2", 42, sealed))
        assertNull(ChirpSeal.open(ChirpSeal.newKey(), "line1", 42, sealed))
        assertEquals(22, ChirpSeal.newId().length)
        // every phone on a channel derives the same room and key
        assertEquals(ChirpSeal.room(5, "ab"), ChirpSeal.room(5, "ab"))
        assertNotEquals(ChirpSeal.room(5, "ab"), ChirpSeal.room(5, ""))
        assertArrayEquals(ChirpSeal.channelKey(7, ""), ChirpSeal.channelKey(7, ""))
        assertEquals(32, ChirpSeal.channelKey(7, "").size)
    }

    @Test
    fun sequencesCountAcrossTheThirtyTwoBitWrap() {
        val base = 0xFFFFFFF0L
        // rel counts forward across 2^32: 0x10 is 0x100000010 - 0xFFFFFFF0 = 0x20 past the base.
        assertEquals(0x20L, ChirpSeq.rel(0x10L, base))
        // A value just behind the base comes out negative: 0xFFFFFFE0 - 0xFFFFFFF0 = -0x10.
        assertEquals(-0x10L, ChirpSeq.rel(0xFFFFFFE0L, base))
        assertEquals(5L, ChirpSeq.rel(base + 5, base))
        // base turns milliseconds into tenths of a second, cut to 32 bits: 1,000,000 ms gives
        // 10,000.
        assertEquals((1_000_000L / 100) and 0xFFFFFFFFL, ChirpSeq.base(1_000_000L))
    }

    @Test
    fun theJitterBufferPlaysInOrderAndCountsHoles() {
        // Trace with a 200 buffer. Frames 10 and 12 are put at time 0, so the poll at 100 is still
        // too early and the poll at 200 plays 10. At 300, slot 11 is empty, so poll returns null
        // and 11 arriving then is "late". At 400, 12 plays, and take then reports [1, 0].
        val j = ChirpAudio.Jitter(200)
        assertEquals("ok", j.put(10, ShortArray(1) { 10 }, 0))
        assertEquals("ok", j.put(12, ShortArray(1) { 12 }, 0))
        assertEquals("dup", j.put(12, ShortArray(1), 0))
        assertNull(j.poll(100))
        assertEquals(10, j.poll(200)!![0].toInt())
        assertNull(j.poll(300))
        assertEquals("late", j.put(11, ShortArray(1), 300))
        assertEquals(12, j.poll(400)!![0].toInt())
        assertArrayEquals(intArrayOf(1, 0), j.take())
    }

    @Test
    fun aVoiceFrameHandedInByTheMeshReachesTheLinesPlayer() {
        // Called before ChirpCore and PageKey are touched, as in the other tests that use the
        // app's stores.
        com.talnezo.app.Host.newProcess()
        val app = RuntimeEnvironment.getApplication()
        ChirpCore.setPrefs(app, org.json.JSONObject().put("on", true))
        // This saved key makes the phone acct1, matching the frame's "to" entry built with
        // MeshChirp.idOf("acct1").
        PageKey.save(app, PageSeal.Key("acct1", "0123456789abcdef", ByteArray(32) { 1 }))
        val key = ChirpSeal.newKey()
        val line = ChirpCore.Line(org.json.JSONObject().put("key", "p:acct2"), "person", "Bea").apply {
            id = ChirpSeal.newId(); this.key = key; route = "near"; state = "listening"; talker = "t2" to "Bea"
        }
        // The line is set on ChirpCore.exec, and the test waits for it, so it is in place before
        // the frame arrives.
        ChirpCore.exec.submit { ChirpCore.line = line }.get()
        // One 'P' byte followed by 1600 zero bytes. After meshIn, the player reports 100 ms
        // buffered for this single frame.
        val pcm = byteArrayOf('P'.code.toByte()) + ByteArray(1600)
        // "who" matches the line's talker id, and seq 7 matches the sequence the payload was
        // sealed under.
        val frame = org.json.JSONObject().put("t", "chirp").put("line", line.id).put("who", "t2").put("seq", 7L)
            .put("b", Base64.getEncoder().encodeToString(ChirpSeal.seal(key, line.id, 7L, pcm)))
            .put("at", System.currentTimeMillis()).put("hop", 0).put("to", org.json.JSONArray().put(com.talnezo.app.mesh.MeshChirp.idOf("acct1")))
        ChirpCore.meshIn(app, "aw:bea.dev", frame)
        // Running an empty task and waiting on it flushes whatever meshIn queued on the executor
        // before the player is read.
        ChirpCore.exec.submit {}.get()
        assertEquals(100, line.player!!.jitter.bufferMs())
        // The player is finished and the line cleared on the executor so no later test inherits
        // them.
        ChirpCore.exec.submit { line.player?.finish(); ChirpCore.line = null }.get()
    }
}
