package com.talnezo.app.chirp

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaRecorder
import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.TreeMap
import java.util.concurrent.Executors
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Chirp's sound: the mic captured in frames (opus through the device's codec when it has one,
 * else 8 kHz PCM; codec2 notes on note lines), the players behind a jitter buffer, and the tones,
 * synthesised here. Frames are 100 ms; a note stands for ChirpNote.NOTE_MS.
 */
object ChirpAudio {
    private const val RATE = 16000
    private const val FRAME_MS = 100
    private const val OPUS = "audio/opus"
    private const val WARM_MS = 5 * 60_000L
    private const val TAG_PCM = 'P'.code.toByte()
    private const val TAG_OPUS = 'O'.code.toByte()
    private val tones = Executors.newSingleThreadExecutor()

    /** The device encodes and decodes opus. */
    val canOpus: Boolean by lazy {
        try {
            val infos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            infos.any { it.isEncoder && it.supportedTypes.any { t -> t.equals(OPUS, true) } } &&
                infos.any { !it.isEncoder && it.supportedTypes.any { t -> t.equals(OPUS, true) } }
        } catch (_: Exception) { false }
    }

    private fun attrs(usage: Int) = AudioAttributes.Builder().setUsage(usage)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()

    private fun track(usage: Int = AudioAttributes.USAGE_VOICE_COMMUNICATION): AudioTrack = AudioTrack.Builder()
        .setAudioAttributes(attrs(usage))
        .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
        .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), RATE / 5 * 2))
        .setTransferMode(AudioTrack.MODE_STREAM).build()

    private fun level(s: ShortArray): Float {
        if (s.isEmpty()) return 0f
        var sum = 0.0
        for (v in s) sum += v.toDouble() * v
        return (sqrt(sum / s.size) / 32768.0).toFloat()
    }

    private fun le(s: ShortArray): ByteArray = ByteBuffer.allocate(s.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        .apply { asShortBuffer().put(s) }.array()

    private fun shorts(b: ByteArray, from: Int = 0): ShortArray =
        ShortArray((b.size - from) / 2).also { ByteBuffer.wrap(b, from, b.size - from).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }

    // ---- tones -------------------------------------------------------------

    /** Each tone as (Hz, ms) steps; 0 Hz is a pause. */
    private val TUNES = mapOf(
        "chirp" to listOf(1400 to 60, 0 to 30, 2000 to 60),
        "busy" to listOf(480 to 150, 0 to 100, 480 to 150, 0 to 100, 480 to 150),
        "bonk" to listOf(220 to 250),
        "talk" to listOf(1000 to 70),
        "beep" to listOf(880 to 120, 0 to 80, 880 to 120),
    )

    private fun synth(name: String): ShortArray {
        val steps = TUNES[name] ?: return ShortArray(0)
        val out = ArrayList<Short>()
        for ((hz, ms) in steps) {
            val n = RATE * ms / 1000
            for (i in 0 until n) {
                // A short fade in and out keeps each step from clicking.
                val env = minOf(1.0, i / 80.0, (n - i) / 80.0)
                out += if (hz == 0) 0 else (sin(2 * Math.PI * hz * i / RATE) * env * 9000).toInt().toShort()
            }
        }
        return out.toShortArray()
    }

    private fun msOf(name: String): Long = (TUNES[name] ?: emptyList()).sumOf { it.second }.toLong()

    private fun play(name: String) {
        val s = synth(name)
        if (s.isEmpty()) return
        val t = try { track(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION) } catch (e: Exception) { Log.w("PaddChirp", "tone: ${e.message}"); return }
        try { t.play(); t.write(s, 0, s.size); Thread.sleep(msOf(name)) } catch (_: Exception) {} finally { t.release() }
    }

    /** The tune that opens a talk, or null when sounds are off. */
    fun talkTone(sound: Boolean): String? = if (sound) "talk" else null

    fun tone(c: Context, name: String) { tones.execute { play(name) } }

    fun beepBeep(c: Context) = tone(c, "beep")

    /** Plays [name], then runs [then] once it has sounded. */
    fun toneFirst(c: Context, name: String, then: () -> Unit) { tones.execute { play(name); then() } }

    /** Plays [name] and tells [mute] the span (wall clock) the mic should not carry it. */
    fun toneWarm(c: Context, name: String, mute: (Long, Long) -> Unit) {
        val at = System.currentTimeMillis()
        mute(at, at + msOf(name) + FRAME_MS)
        tone(c, name)
    }

    // ---- warm: the audio path kept open while the chirp screen shows ----------

    @Volatile private var warmTrack: AudioTrack? = null
    @Volatile private var warmCodec: ChirpCodec2? = null
    @Volatile private var warmAt = 0L

    fun warm(c: Context, codec2: Boolean) {
        warmAt = System.currentTimeMillis()
        if (warmTrack == null) warmTrack = try { track().also { it.play() } } catch (_: Exception) { null }
        if (codec2 && warmCodec == null) warmCodec = ChirpCodec2.open()
    }

    fun unwarm() {
        warmTrack?.let { try { it.stop() } catch (_: Exception) {}; it.release() }
        warmTrack = null
        warmCodec?.close(); warmCodec = null
        warmAt = 0L
    }

    fun warmStale(now: Long): Boolean = warmAt > 0 && now - warmAt > WARM_MS

    // ---- codecs --------------------------------------------------------------

    /** Opus through the device's MediaCodec: 20 ms packets, length-prefixed in a frame. */
    private class Opus(encode: Boolean) {
        private val mc: MediaCodec
        private val info = MediaCodec.BufferInfo()
        private var pts = 0L

        init {
            val f = MediaFormat.createAudioFormat(OPUS, RATE, 1)
            if (encode) {
                f.setInteger(MediaFormat.KEY_BIT_RATE, 16000)
                mc = MediaCodec.createEncoderByType(OPUS)
                mc.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            } else {
                // OpusHead: version 1, one channel, no pre-skip, 16 kHz, no gain, mapping 0.
                val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).put("OpusHead".toByteArray())
                    .put(1).put(1).putShort(0).putInt(RATE).putShort(0).put(0).array()
                f.setByteBuffer("csd-0", ByteBuffer.wrap(head))
                f.setByteBuffer("csd-1", ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(0).flip() as ByteBuffer)
                f.setByteBuffer("csd-2", ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(80_000_000L).flip() as ByteBuffer)
                mc = MediaCodec.createDecoderByType(OPUS)
                mc.configure(f, null, null, 0)
            }
            mc.start()
        }

        private fun feed(b: ByteArray) {
            val i = mc.dequeueInputBuffer(20_000)
            if (i < 0) return
            mc.getInputBuffer(i)!!.apply { clear(); put(b) }
            mc.queueInputBuffer(i, 0, b.size, pts, 0)
            pts += 20_000
        }

        private fun drain(each: (ByteArray) -> Unit) {
            while (true) {
                val o = mc.dequeueOutputBuffer(info, 0)
                if (o < 0) return
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0)
                    each(ByteArray(info.size).also { mc.getOutputBuffer(o)!!.get(it) })
                mc.releaseOutputBuffer(o, false)
            }
        }

        fun encode(pcm: ShortArray): ByteArray {
            val out = ByteArrayOutputStream().apply { write(TAG_OPUS.toInt()) }
            val step = RATE / 50
            var i = 0
            while (i < pcm.size) { feed(le(pcm.copyOfRange(i, minOf(pcm.size, i + step)))); i += step }
            drain { p -> out.write(p.size shr 8); out.write(p.size and 0xFF); out.write(p) }
            return out.toByteArray()
        }

        fun decode(frame: ByteArray): ShortArray {
            val pcm = ByteArrayOutputStream()
            var i = 1
            while (i + 2 <= frame.size) {
                val n = ((frame[i].toInt() and 0xFF) shl 8) or (frame[i + 1].toInt() and 0xFF)
                if (i + 2 + n > frame.size) break
                feed(frame.copyOfRange(i + 2, i + 2 + n)); i += 2 + n
            }
            drain { pcm.write(it) }
            return shorts(pcm.toByteArray())
        }

        fun close() { try { mc.stop() } catch (_: Exception) {}; mc.release() }
    }

    /** A frame back to 16 kHz PCM: 8 kHz PCM or opus; null for what it can't read. */
    private class Decoder {
        private val up = ChirpCodec2.Up2()
        private var opus: Opus? = null
        fun decode(frame: ByteArray): ShortArray? = when {
            frame.isEmpty() -> null
            frame[0] == TAG_PCM -> up.run(shorts(frame, 1))
            frame[0] == TAG_OPUS && canOpus -> (opus ?: Opus(false).also { opus = it }).decode(frame)
            else -> null
        }
        fun close() { opus?.close() }
    }

    /** Codec2 notes back to 16 kHz PCM, ChirpCodec2.BYTES per 20 ms. */
    private class NoteDecoder {
        private val codec = ChirpCodec2.open()
        private val up = ChirpCodec2.Up2()
        fun decode(note: ByteArray): ShortArray? {
            val c = codec ?: return null
            val out = ArrayList<Short>()
            var i = 0
            while (i + ChirpCodec2.BYTES <= note.size) {
                c.decode(note.copyOfRange(i, i + ChirpCodec2.BYTES))?.let { out += up.run(it).toList() }
                i += ChirpCodec2.BYTES
            }
            return out.toShortArray()
        }
        fun close() { codec?.close() }
    }

    // ---- capture -------------------------------------------------------------

    /** The mic, in frames handed to [onFrame] with their level; [onMic] hears when the first sound came in. */
    class Capture(
        private val c: Context,
        private val opus: Boolean,
        private val notes: Boolean,
        private val onMic: (Long) -> Unit,
        private val onFrame: (ByteArray, Float) -> Unit,
    ) {
        /** False while a cue plays: frames are read but not handed on. */
        @Volatile var live = true
        @Volatile private var run = false
        private var thread: Thread? = null
        private val muted = ArrayList<LongRange>()

        fun mute(from: Long, to: Long) { synchronized(muted) { muted += from..to } }

        private fun quiet(now: Long) = synchronized(muted) { muted.removeAll { it.last < now }; muted.any { now in it } }

        fun start() {
            if (run) return
            run = true
            thread = Thread({ loop() }, "chirp-mic").apply { start() }
        }

        fun finish() { run = false }

        private fun loop() {
            val ms = if (notes) ChirpNote.NOTE_MS else FRAME_MS
            val n = RATE * ms / 1000
            val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val rec = try {
                AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(min, n * 4))
            } catch (e: Exception) { Log.w("PaddChirp", "mic: ${e.message}"); return }
            if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); return }
            val down = ChirpCodec2.Down2()
            val enc = if (!notes && opus && canOpus) Opus(true) else null
            val c2 = if (notes) ChirpCodec2.open() else null
            try {
                rec.startRecording()
                var first = true
                val buf = ShortArray(n)
                while (run) {
                    var got = 0
                    while (got < n && run) { val r = rec.read(buf, got, n - got); if (r <= 0) break; got += r }
                    if (got < n) break
                    val now = System.currentTimeMillis()
                    if (first) { first = false; onMic(now) }
                    if (!live || quiet(now)) continue
                    val frame = when {
                        notes -> c2?.let { codec ->
                            val pcm8 = down.run(buf)
                            val out = ByteArrayOutputStream()
                            var i = 0
                            while (i + ChirpCodec2.SAMPLES <= pcm8.size) {
                                codec.encode(pcm8.copyOfRange(i, i + ChirpCodec2.SAMPLES))?.let { out.write(it) }
                                i += ChirpCodec2.SAMPLES
                            }
                            out.toByteArray()
                        }
                        enc != null -> enc.encode(buf)
                        else -> byteArrayOf(TAG_PCM) + le(down.run(buf))
                    } ?: continue
                    onFrame(frame, level(buf))
                }
            } catch (e: Exception) {
                Log.w("PaddChirp", "mic: ${e.message}")
            } finally {
                try { rec.stop() } catch (_: Exception) {}
                rec.release(); enc?.close(); c2?.close()
            }
        }
    }

    // ---- playback ------------------------------------------------------------

    /** The jitter buffer behind a Player: frames by sequence, played in order after a start depth. */
    class Jitter(private val startMs: Int = 200) {
        private val buf = TreeMap<Long, ShortArray>()
        private var next = -1L
        private var startAt = 0L
        private var lastPut = 0L
        private var missing = 0
        private var dry = 0

        @Synchronized fun put(seq: Long, f: ShortArray, now: Long): String {
            if (next >= 0 && seq < next) return "late"
            if (buf.containsKey(seq)) return "dup"
            if (startAt == 0L) startAt = now + startMs
            buf[seq] = f; lastPut = now
            while (buf.size > 50) buf.pollFirstEntry()
            return "ok"
        }

        /** The frame due now; null for silence (not started, a hole, or ran dry). */
        @Synchronized fun poll(now: Long): ShortArray? {
            if (startAt == 0L || now < startAt) return null
            if (buf.isEmpty()) {
                // Dry for longer than the idle time ends the talk: the next frame starts afresh.
                if (now - lastPut >= ChirpNote.IDLE_MS) { next = -1; startAt = 0 } else dry++
                return null
            }
            if (next < 0 || buf.firstKey() > next + 20) next = buf.firstKey()
            val f = buf.remove(next)
            if (f == null) missing++
            next++
            return f
        }

        /** Holes and dry spells since the last take: [missing, ran dry]. */
        @Synchronized fun take(): IntArray = intArrayOf(missing, dry).also { missing = 0; dry = 0 }

        @Synchronized fun bufferMs(): Int = buf.size * FRAME_MS

        companion object {
            /** Wi-Fi Aware frames arrive less evenly: a deeper start. */
            fun aware() = Jitter(400)
        }
    }

    /** Plays one talker's frames through [jitter], one frame per tick. */
    class Player(private val c: Context, val jitter: Jitter, private val onLevel: (Float) -> Unit) {
        private val decoder = Decoder()
        @Volatile private var run = false

        fun put(who: String, seq: Long, pcm: ByteArray, catchUp: Boolean): String {
            val s = synchronized(decoder) { decoder.decode(pcm) } ?: return "bad"
            return jitter.put(seq, s, System.currentTimeMillis())
        }

        fun start() {
            if (run) return
            run = true
            Thread({
                val t = try { track() } catch (e: Exception) { Log.w("PaddChirp", "player: ${e.message}"); return@Thread }
                val silence = ShortArray(RATE * FRAME_MS / 1000)
                try {
                    t.play()
                    while (run) {
                        val f = jitter.poll(System.currentTimeMillis())
                        onLevel(if (f == null) 0f else level(f))
                        t.write(f ?: silence, 0, (f ?: silence).size)
                        Thread.sleep(FRAME_MS.toLong())
                    }
                } catch (_: Exception) {
                } finally { t.release(); synchronized(decoder) { decoder.close() } }
            }, "chirp-play").start()
        }

        fun finish() { run = false }
    }

    /** Plays voice notes (codec2) in order through ChirpNote's jitter buffer. */
    class NotePlayer(private val c: Context, private val onLevel: (Float) -> Unit, private val onFirst: () -> Unit) {
        val jitter = ChirpNote.Jitter<ShortArray>()
        private val decoder = NoteDecoder()
        @Volatile private var run = false

        fun put(seq: Long, pcm: ByteArray): String {
            val s = synchronized(decoder) { decoder.decode(pcm) } ?: return "bad"
            return jitter.put(seq, s, System.currentTimeMillis())
        }

        fun start() {
            if (run) return
            run = true
            Thread({
                val t = try { track() } catch (e: Exception) { Log.w("PaddChirp", "notes: ${e.message}"); return@Thread }
                val silence = ShortArray(RATE * ChirpNote.NOTE_MS / 1000)
                var first = true
                try {
                    t.play()
                    while (run) {
                        val f = jitter.poll(System.currentTimeMillis())?.second
                        if (f != null && first) { first = false; onFirst() }
                        onLevel(if (f == null) 0f else level(f))
                        t.write(f ?: silence, 0, (f ?: silence).size)
                        Thread.sleep(ChirpNote.NOTE_MS.toLong())
                    }
                } catch (_: Exception) {
                } finally { t.release(); synchronized(decoder) { decoder.close() } }
            }, "chirp-notes").start()
        }

        fun finish() { run = false }
    }
}
