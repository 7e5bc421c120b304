package com.talnezo.app.chirp

import java.util.TreeMap

// Wire forms for chirp voice frames and chunked control notes, plus the buffers
// that put them back in order on the receiving side.
object ChirpNote {

    // Prefixes that mark chirp frames.
    const val VOICE = "cv|" // cv|<line>|<seq>|<t>|<sealed>
    const val CTL = "cc|"   // cc|<from>|<mid>|<i>|<n>|<chunk>

    const val MAX = 255
    const val START_MS = 500   // the jitter buffer's starting depth
    const val GROW_MS = 250    // growth step when a late frame fills a known hole
    const val MAX_BUF_MS = 1500 // growth ceiling
    const val NOTE_MS = 500    // time one buffered frame stands for
    const val SEAL_EXTRA = 28  // bytes added to a voice frame by sealing
    const val FIRST_MS = 240
    const val IDLE_MS = 1500L
    const val REOPEN_MS = 1500L
    const val VOICE_BYTES = 150
    const val VOICE_AGE_MS = 1500L

    fun isVoice(b: ByteArray) = b.size >= VOICE.length && VOICE.indices.all { b[it] == VOICE[it].code.toByte() }
    fun isCtl(b: ByteArray) = b.size >= CTL.length && CTL.indices.all { b[it] == CTL[it].code.toByte() }
    fun isNote(b: ByteArray) = isVoice(b) || isCtl(b)

    // Header fields are each ended by '|', the sealed bytes follow the last one.
    fun voice(line: String, seq: Long, t: Long, sealed: ByteArray) =
        ("$VOICE$line|$seq|$t|").toByteArray() + sealed
    /**
     * Widest frame: a 22-char line, 12-digit seq and 13-digit t give a 53-byte header, plus 178
     * sealed bytes, 231 in all.
     */
    fun voiceMax() = voice("x".repeat(22), 999_999_999_999L, 9_999_999_999_999L,
        ByteArray(VOICE_BYTES + SEAL_EXTRA)).size

    data class Voice(val line: String, val seq: Long, val t: Long, val sealed: ByteArray)
    fun parseVoice(b: ByteArray): Voice? {
        if (!isVoice(b)) return null
        var i = VOICE.length
        fun field(): String? {
            var j = i
            while (j < b.size && b[j] != '|'.code.toByte()) j++
            if (j >= b.size) return null
            return String(b, i, j - i).also { i = j + 1 }
        }
        val line = field() ?: return null
        val seq = field()?.toLongOrNull() ?: return null
        val t = field()?.toLongOrNull() ?: return null
        /**
         * Only three fields are split off, so the sealed bytes may hold '|'. An empty line or
         * empty sealed part is rejected.
         */
        if (line.isEmpty() || i >= b.size) return null
        return Voice(line, seq, t, b.copyOfRange(i, b.size))
    }

    // Raw deflate at best compression.
    fun deflate(s: String): ByteArray {
        val d = java.util.zip.Deflater(java.util.zip.Deflater.BEST_COMPRESSION, true)
        d.setInput(s.toByteArray()); d.finish()
        val out = java.io.ByteArrayOutputStream(); val buf = ByteArray(512)
        // Stops when the deflater gives nothing and wants input, so the loop cannot spin on a
        // zero-byte result.
        while (!d.finished()) { val n = d.deflate(buf); if (n == 0 && d.needsInput()) break; out.write(buf, 0, n) }
        d.end(); return out.toByteArray()
    }
    fun inflate(b: ByteArray): String? = java.util.zip.Inflater(true).let { i -> try {
        i.setInput(b + ByteArray(1)) // trailing pad, the inflater wants a spare byte
        val out = java.io.ByteArrayOutputStream(); val buf = ByteArray(1024)
        // Output over 16 KiB stops the loop, and the result is then null rather than a cut-off
        // string.
        while (!i.finished()) { val n = i.inflate(buf); if (n == 0 && (i.needsInput() || i.needsDictionary())) break; out.write(buf, 0, n); if (out.size() > 16 * 1024) break }
        if (out.size() > 16 * 1024) null else out.toString("UTF-8") // bomb bound
    } catch (_: Exception) { null } finally { i.end() } }

    // Split a reply into chunks that each fit one frame. Room per chunk is counted
    // against the widest header, with a single-digit index and count.
    fun ctl(from: String, mid: String, o: org.json.JSONObject, max: Int = MAX): List<ByteArray> {
        val z = deflate(o.toString())
        fun header(i: Int, n: Int) = "$CTL$from|$mid|$i|$n|".toByteArray()
        // Parts never exceed 9, so index 0..8 and count 1..9 are one digit each and header(9,9) is
        // the real width. For from "a" and mid "b" the header is 11 bytes, leaving 244.
        val room = minOf(max, MAX) - header(9, 9).size
        if (room <= 0) return emptyList()
        val parts = (z.size + room - 1) / room
        // A note too big for nine chunks yields an empty list, so nothing is sent.
        if (parts > 9) return emptyList()
        return (0 until parts).map { i -> header(i, parts) + z.copyOfRange(i * room, minOf(z.size, (i + 1) * room)) }
    }

    // Collects the chunks of a control note and returns its sender and JSON once all
    // chunks are in. Unfinished notes older than keepMs are dropped.
    class Join(private val keepMs: Long = 10_000) {
        private class Part(val slots: Int, val at: Long) { val got = arrayOfNulls<ByteArray>(slots) }
        private val parts = LinkedHashMap<String, Part>()
        @Synchronized fun take(b: ByteArray, now: Long): Pair<String, org.json.JSONObject>? {
            if (!isCtl(b)) return null
            // Expiry runs on every control frame before parsing, even one that is then rejected.
            // Age counts from a note's first chunk.
            parts.values.removeAll { now - it.at > keepMs }
            var i = CTL.length
            fun field(): String? {
                var j = i
                while (j < b.size && b[j] != '|'.code.toByte()) j++
                if (j >= b.size) return null
                return String(b, i, j - i).also { i = j + 1 }
            }
            val from = field() ?: return null
            val mid = field() ?: return null
            val part = field()?.toIntOrNull() ?: return null
            val slots = field()?.toIntOrNull() ?: return null
            if (from.isEmpty() || slots !in 1..9 || part !in 0 until slots) return null
            // The count is part of the key, so chunks of one mid with different counts never share
            // a slot array.
            val key = "$from|$mid|$slots"
            val p = parts.getOrPut(key) { Part(slots, now) }
            // A repeated chunk overwrites its slot and does not finish the note twice.
            p.got[part] = b.copyOfRange(i, b.size)
            if (p.got.any { it == null }) return null
            parts.remove(key)
            val z = p.got.fold(ByteArray(0)) { a, x -> a + x!! }
            val text = inflate(z) ?: return null
            return try { from to org.json.JSONObject(text) } catch (_: Exception) { null }
        }
    }

    class Jitter<T>(private val startMs: Int = START_MS, private val idleMs: Long = IDLE_MS,
                    private val cap: Int = 40) {
        private val buf = TreeMap<Long, T>()
        private var next = -1L; private var first = -1L; private var startAt = 0L
        private var lastPut = 0L; private val holes = HashSet<Long>(); var bufMs = startMs; private set
        @Synchronized fun put(seq: Long, f: T, now: Long): String {
            // A late frame for a seq already played as a hole grows the buffer. From 500 that is
            // 750, 1000, 1250, 1500, then no more. padMs records the added depth.
            if (next >= 0 && seq < next) { late++; if (holes.remove(seq) && bufMs + GROW_MS <= MAX_BUF_MS) { bufMs += GROW_MS; padMs += GROW_MS }; return "late" }
            if (buf.containsKey(seq)) return "dup"
            // The first frame of a session starts the clock. Playback begins startMs later.
            if (startAt == 0L) { startAt = now + this.startMs; first = seq; bufMs = this.startMs; padMs = 0; holes.clear() }
            else if (next < 0 && seq < first) first = seq
            buf[seq] = f; lastPut = now
            // Past cap, the oldest frames are dropped.
            while (buf.size > cap) buf.pollFirstEntry()
            return "ok"
        }
        @Synchronized fun poll(now: Long): Pair<Long, T?>? {
            if (startAt == 0L || now < startAt) return null
            // An empty buffer with no put for idleMs ends the session, and the next put starts
            // fresh.
            if (buf.isEmpty() && now - lastPut >= idleMs) { next = -1; first = -1; startAt = 0; return null }
            if (next < 0) next = if (buf.isEmpty()) first else maxOf(first, buf.firstKey())
            val head = buf.firstEntry()
            if (head != null && head.key == next) { buf.remove(head.key); next++; played++; return head.key to head.value }
            // A head more than 20 ahead skips the gap instead of playing nulls up to it.
            if (head != null && head.key > next + 20) { next = head.key; buf.remove(head.key); next++; played++; return head.key to head.value }
            if (head != null) missing++
            holes.add(next)
            if (holes.size > 40) holes.minOrNull()?.let { holes.remove(it) }
            // A missing seq plays as null and is kept as a hole, at most 40, dropping the lowest.
            return next++ to null
        }
        private var padMs = 0
        /**
         * Returns the pending growth once, then clears it.
         */
        @Synchronized fun pad(): Int { val p = padMs; padMs = 0; return p }
        @Synchronized fun bufferMs(): Int = buf.size * NOTE_MS
        var late = 0; private set; var missing = 0; private set; var played = 0; private set
        @Synchronized fun idle() = startAt == 0L
    }
}
