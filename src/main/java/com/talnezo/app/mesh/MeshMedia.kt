package com.talnezo.app.mesh

import java.io.File
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

// A voice note or a photo travels as parts of it.

object MeshMedia {

    /**
     * 23 x 1024. The cap of 1_048_576 bytes needs ceil(1_048_576 / 23_552) = 45 parts, which
     * equals MAX_PARTS.
     */
    const val PART = 23_552                 // about 23 KB per part
    const val NEAR_MAX = 1_048_576          // largest blob accepted
    const val MAX_PARTS = 45                // 45 x 23 KB, about 1 MB
    const val HAS_MAX = 50                  // most ids in a has list
    const val HOLD_BYTES = 20L * 1024 * 1024 // the whole offline holding. At the cap the oldest goes first.
    const val HOLD_MS = 86_400_000L         // a day

    val KINDS = setOf("voice", "photo")

    /**
     * A reply counts as media only when it carries a positive voice length.
     */
    fun has(body: JSONObject?) = body != null &&
        (body.optString("kind") in KINDS ||
            body.optString("kind") == "reply" && body.optInt("voice_ms", 0) > 0)

    // "voice" or "photo"
    fun route(body: JSONObject?): String =
        if (body?.optString("kind") == "photo") "photo" else "voice"

    // Part count for a blob, 0 when it is empty or past the cap.
    fun partsOf(size: Int): Int =
        if (size <= 0 || size > NEAR_MAX) 0 else (size + PART - 1) / PART

    /**
     * n must be within 0 until partsOf(bytes.size). Only the last slice may be shorter than PART.
     */
    fun slice(bytes: ByteArray, n: Int): ByteArray =
        bytes.copyOfRange(n * PART, minOf(bytes.size, (n + 1) * PART))

    fun missing(of: Int, have: Collection<Int>): List<Int> =
        (0 until of).filter { it !in have }

    // Returns the part's bytes when it is in range and sized right, or null.
    // The assembled blob is hash-checked later in join.
    fun partOk(n: Int, of: Int, b: String): ByteArray? {
        // The index and count are checked before decoding, so an out-of-range part is refused
        // without decoding its payload.
        if (of < 1 || of > MAX_PARTS || n < 0 || n >= of) return null
        val bytes = try { Base64.getDecoder().decode(b) } catch (e: Exception) { return null }
        if (bytes.isEmpty() || bytes.size > PART) return null
        // Every part but the last is exactly PART; only the last may be short.
        if (n < of - 1 && bytes.size != PART) return null
        return bytes
    }

    fun sha(bytes: ByteArray): String =
        Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(bytes)
        )

    // Assemble parts, refusing anything whose hash or size does not match.
    fun join(parts: List<ByteArray>, bytes: Int, sha256: String): ByteArray? {
        val out = parts.fold(ByteArray(0)) { a, b -> a + b }
        // The size is compared before hashing, and an empty expected hash never matches. Parts are
        // joined in list order, so the caller must pass them sorted by index.
        return if (out.size == bytes && sha256.isNotEmpty() && sha(out) == sha256) out else null
    }

    // A request for a blob's parts, listing the parts already held.
    fun want(id: String, have: Collection<Int>, done: Boolean = false): JSONObject =
        JSONObject().put("t", "want").put("id", id).put("have", JSONArray(have.sorted())).also {
            // The done key is present only when it is true.
            if (done) it.put("done", true)
        }

    fun part(id: String, n: Int, of: Int, bytes: ByteArray): JSONObject =
        JSONObject().put("t", "part").put("id", id)
            .put("n", n).put("of", of)
            .put("b", Base64.getEncoder().encodeToString(bytes))

    // A part marked for the gateway, carrying the whole blob's size and hash.
    fun gwPart(id: String, n: Int, of: Int, slice: ByteArray, bytes: Int, sha256: String): JSONObject =
        part(id, n, of, slice).put("gw", 1).put("bytes", bytes).put("sha256", sha256)

    // A want marked for the gateway.
    fun gwWant(id: String, have: Collection<Int>, done: Boolean = false): JSONObject =
        want(id, have, done).put("gw", 1)

    // True when some recipient other than the gateway peer still lacks the
    // media and is not linked.
    fun toGateway(recips: JSONObject?, linked: Set<String>, gwPeer: String?): Boolean {
        if (recips == null) return false
        return recips.keys().asSequence().any { to ->
            to != gwPeer && recips.optJSONObject(to)?.has("media_at") != true &&
                to !in linked
        }
    }

    // The first media note with a size and hash; null if there is none or it
    // is too large to split into parts.
    fun noteFor(sealed: JSONObject?, env: JSONObject?, frame: JSONObject?): JSONObject? {
        // The first candidate that qualifies wins, in this order: the sealed note, then env's
        // media, then the frame.
        val note = listOf(sealed, env?.optJSONObject("media"), frame).firstOrNull {
            it != null && it.optInt("bytes", 0) > 0 &&
                it.optString("sha256").isNotEmpty()
        } ?: return null
        return if (partsOf(note.optInt("bytes")) == 0) null else note
    }

    // Only a chirp that is not itself a station goes via the gateway.
    fun viaGateway(chirp: Boolean, station: Boolean): Boolean = chirp && !station

    // Whether a received page with media is relayed, within the hop limit.
    fun relayTakes(
        chirp: Boolean, station: Boolean, t: String, body: JSONObject?, hops: Int, most: Int,
    ): Boolean = viaGateway(chirp, station) && t == "page" && has(body) && hops + 1 <= most

    // Distinct ids, capped at HAS_MAX.
    fun hasList(ids: List<String>): JSONArray =
        JSONArray(ids.distinct().take(HAS_MAX))

    // The missing ids that the peer's has list names. A null list yields nothing.
    fun askFrom(has: JSONArray?, missing: Collection<String>): List<String> {
        val kept = has?.let { h ->
            (0 until h.length()).map { h.optString(it) }.toSet()
        } ?: emptySet()
        return missing.filter { it in kept }
    }

    // Who to carry media to: recipients of recent pages of mine still lacking
    // delivery or media, queued outgoing targets, and senders of recent media
    // not yet held. Deleted and server pages answer nobody; linked peers are
    // left out.
    fun owedTo(
        mine: List<JSONObject>,
        stout: List<JSONObject>,
        got: List<JSONObject>,
        hasMedia: (String) -> Boolean,
        linked: Set<String>,
        now: Long,
        keep: Long,
    ): Set<String> {
        val out = mutableSetOf<String>()
        for (n in mine) {
            if (n.optBoolean("srv") || n.optBoolean("deleted")) continue
            if (now - n.optLong("at") > keep) continue
            val recips = n.optJSONObject("recips") ?: continue
            val blob = has(n.optJSONObject("body")) && hasMedia(n.optString("id"))
            for (to in recips.keys()) {
                val rs = recips.optJSONObject(to)
                // A recipient with no state object is owed too.
                if (rs == null || !rs.has("delivered_at") || (blob && !rs.has("media_at"))) out.add(to)
            }
        }
        for (s in stout) s.optString("to").takeIf { it.isNotEmpty() }?.let(out::add)
        for (n in got) {
            if (!has(n.optJSONObject("body")) || now - n.optLong("at") > keep) continue
            if (hasMedia(n.optString("id"))) continue
            n.optJSONObject("from")?.optString("id")?.takeIf { it.isNotEmpty() }?.let(out::add)
        }
        // Linked peers are removed from all three sources, including queued targets.
        return out - linked
    }

    // The eviction rule: expired things go first, then oldest go until bytes
    // fit. Returns the ids to drop.
    fun overflow(items: List<Triple<String, Long, Long>>, now: Long): List<String> {
        // Each Triple is (id, bytes, at). An item with no readable metadata has at 0, so it counts
        // as expired and is dropped first.
        val drop = items.filter { now - it.third > HOLD_MS }.map { it.first }.toMutableList()
        var bytes = items.filterNot { it.first in drop }.sumOf { it.second }
        // Oldest first. With 25 MB held, one expired 2 MB item leaves 23 MB, so older items go
        // until at most 20 MB remain.
        items.filterNot { it.first in drop }.sortedBy { it.third }.forEach {
            if (bytes <= HOLD_BYTES) return drop
            drop += it.first; bytes -= it.second
        }
        return drop
    }

    /**
     * On-disk store of media blobs, each beside a JSON metadata file, with
     * partial parts kept in a directory per blob until the set is whole.
     */
    class Hold(private val dir: File, private val now: () -> Long = { System.currentTimeMillis() }) {
        // Names must be exactly 22 characters from the URL-safe Base64 alphabet. That admits no
        // dot or slash, so a blob name can never match its own "$id.json" or "$id.parts" entry,
        // and the listings below skip those entries.
        private fun ok(id: String) = Regex("^[A-Za-z0-9_-]{22}$").matches(id)

        @Synchronized
        fun put(id: String, b: ByteArray, sha256: String, way: String): Boolean {
            // The hash is checked before anything touches disk, so a stored blob always matches
            // its metadata hash.
            if (!ok(id) || b.isEmpty() || b.size > NEAR_MAX || sha(b) != sha256) return false
            return try {
                dir.mkdirs()
                File(dir, id).writeBytes(b)
                File(dir, "$id.json").writeText(JSONObject()
                    .put("bytes", b.size).put("sha256", sha256).put("way", way)
                    .put("at", now()).toString())
                File(dir, "$id.parts").deleteRecursively()   // assembled: the pieces are spent
                // Pruning runs after the write. The result is true only if the new blob is still
                // on disk afterwards.
                prune()
                has(id)
            } catch (e: Exception) { false }
        }

        fun has(id: String) = ok(id) && File(dir, id).isFile

        fun get(id: String): ByteArray? = try {
            if (ok(id)) File(dir, id).takeIf { it.isFile }?.readBytes() else null
        } catch (e: Exception) { null }

        fun meta(id: String): JSONObject? = try {
            if (ok(id)) JSONObject(File(dir, "$id.json").readText()) else null
        } catch (e: Exception) { null }

        @Synchronized
        fun drop(id: String) {
            if (!ok(id)) return
            File(dir, id).delete()
            File(dir, "$id.json").delete()
            File(dir, "$id.parts").deleteRecursively()
        }

        fun all(): List<String> =
            (dir.list() ?: emptyArray()).filter { ok(it) && File(dir, it).isFile }
                .sortedByDescending { meta(it)?.optLong("at") ?: 0 }

        fun ids(way: String): List<String> =
            (dir.list() ?: emptyArray()).filter { ok(it) && File(dir, it).isFile }
                .filter { meta(it)?.optString("way") == way }

        // Parts wait on disk until the set is whole.
        fun putPart(id: String, n: Int, b: ByteArray) {
            if (!ok(id)) return
            try {
                val d = File(dir, "$id.parts").apply { mkdirs() }
                // Each part file is named by its index. A repeated index overwrites the earlier
                // copy, and write failures are ignored.
                File(d, "$n").writeBytes(b)
            } catch (e: Exception) {}
        }

        fun partsHave(id: String): List<Int> =
            if (!ok(id)) emptyList() else
                File(dir, "$id.parts").list()?.mapNotNull { it.toIntOrNull() }?.sorted()
                    ?: emptyList()

        fun parts(id: String, of: Int): List<ByteArray>? = try {
            (0 until of).map { File(File(dir, "$id.parts"), "$it").readBytes() }
        } catch (e: Exception) { null }

        @Synchronized
        fun prune() {
            val t = now()
            val items = (dir.list() ?: emptyArray()).filter { ok(it) && File(dir, it).isFile }
                .map { Triple(it, File(dir, it).length(), meta(it)?.optLong("at") ?: 0) }
            overflow(items, t).forEach(::drop)
            // Stale partial part sets are removed by age alone.
            dir.listFiles()?.filter {
                it.isDirectory && it.name.endsWith(".parts")
                    && t - it.lastModified() > HOLD_MS
            }?.forEach { it.deleteRecursively() }
        }
    }
}
