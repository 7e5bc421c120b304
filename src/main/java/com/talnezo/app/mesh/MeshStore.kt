package com.talnezo.app.mesh

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Everything the mesh keeps on this phone, in one json file written atomically
 * (write a tmp, rename), behind one lock so two threads cant tread on each other.
 */
class MeshStore private constructor(private val file: File) {
    /**
     * A missing or unreadable file starts an empty store, and the next save then overwrites
     * whatever was on disk.
     */
    private var json: JSONObject = try {
        JSONObject(file.readText())
    } catch (_: Exception) {
        JSONObject()
    }

    /**
     * Every edit saves, even when f changed nothing, so callers skip edit when there is nothing to
     * write (see noteSignKey).
     */
    @Synchronized
    fun <T> edit(f: (JSONObject) -> T): T {
        // f runs under the lock, but anything it returns that is part of json can still be changed
        // afterwards without the lock.
        val r = f(json)
        save()
        return r
    }

    @Synchronized
    fun <T> read(f: (JSONObject) -> T): T = f(json)

    private fun save() {
        try {
            val tmp = File(file.path + ".tmp")
            tmp.writeText(json.toString())
            // If the rename fails, the file is written in place, which is not atomic, so a crash
            // here can leave a partial file.
            if (!tmp.renameTo(file)) file.writeText(json.toString())
        } catch (_: Exception) {
            // a failed save is skipped rather than crashing
        }
    }

    /**
     * arr and obj insert the key when it is missing, so they change json and belong inside edit,
     * not read.
     */
    fun arr(o: JSONObject, k: String): JSONArray = o.optJSONArray(k) ?: JSONArray().also { o.put(k, it) }
    fun obj(o: JSONObject, k: String): JSONObject = o.optJSONObject(k) ?: JSONObject().also { o.put(k, it) }

    // --- the whole mesh ---

    val on: Boolean get() = read { it.optBoolean("on", true) }
    fun setOn(v: Boolean) = edit { it.put("on", v) }

    // finding defaults on
    val find: Boolean get() = read { it.optBoolean("find", true) }
    fun setFind(v: Boolean) = edit { it.put("find", v) }

    // relaying, on by default
    val relay: Boolean get() = read { it.optBoolean("relay", true) }
    fun setRelay(v: Boolean) = edit { it.put("relay", v) }

    // off by default
    val always: Boolean get() = read { it.optBoolean("always", false) }
    fun setAlways(v: Boolean) = edit { it.put("always", v) }

    // the disaster preset, remembering what was on before
    val disaster: Boolean get() = read { it.optBoolean("disaster", false) }

    /** Toggles the preset; false when it was already in that state. */
    fun setDisaster(v: Boolean): Boolean = edit { o ->
        if (o.optBoolean("disaster", false) == v) return@edit false
        // The previous values are stored in the same file, so the switch off can restore them even
        // after a restart.
        if (v) {
            // remember the plan thats about to change so the switch off can put it back where it was
            val (next, before) = NearbyPlan.disasterOn(
                NearbyPlan.FOUR.associateWith { o.optBoolean(it, NearbyPlan.default_(it)) })
            o.put("before", JSONObject().also { r -> before.forEach { (k, on) -> r.put(k, on) } })
            next.forEach { (k, on) -> o.put(k, on) }
        } else {
            // without a remembered plan disasterOff decides what comes back
            val before = o.optJSONObject("before")?.let { b ->
                NearbyPlan.FOUR.filter { b.has(it) }.associateWith { b.optBoolean(it) }
            }
            NearbyPlan.disasterOff(before).forEach { (k, on) -> o.put(k, on) }
            // Clearing the remembered plan means the next switch on records the state at that
            // moment.
            o.remove("before")
        }
        // The flag and the plan it changed are written by one edit, so they are saved together.
        o.put("disaster", v)
        true
    }

    // gateway settings
    fun gw(): JSONObject? = read { it.optJSONObject("gw") }
    fun <T> gwEdit(f: (JSONObject) -> T): T = edit { f(obj(it, "gw")) }

    // when the last boost went out
    var boostAt: Long
        get() = read { it.optLong("boostAt", 0L) }
        set(v) {
            edit { it.put("boostAt", v) }
        }

    // --- the station, where the coverage comes from ---

    // the saved station settings
    fun station(): JSONObject? = read { it.optJSONObject("station") }
    val stationOn: Boolean get() = station()?.optBoolean("on", false) ?: false
    fun stationName(): String = station()?.optString("name", "") ?: ""
    /**
     * An absent mode reaches StationPlan.mode as "" or null, and that function decides the result.
     */
    fun stationMode(): String = StationPlan.mode(station()?.optString("mode", ""))

    // the station plan, which needs a card of our own
    fun plan(online: Boolean): StationPlan =
        StationPlan.of(stationOn, stationMode(), myId().isNotEmpty(), online)

    fun <T> stationEdit(f: (JSONObject) -> T): T = edit { f(obj(it, "station")) }

    fun clearStation() = edit { it.remove("station") }

    // --- our own card ---

    fun card(): JSONObject? = read { it.optJSONObject("card") }
    /**
     * The id is the account, else the gid but only for a guest card, else empty.
     */
    private fun myIdOf(card: JSONObject): String {
        val c = card.optJSONObject("card") ?: return ""
        return c.optString("account", "").ifEmpty { if (c.optBoolean("guest", false)) c.optString("gid", "") else "" }
    }
    fun myId(): String = card()?.let { myIdOf(it) }.orEmpty()
    fun guest(): Boolean = card()?.optJSONObject("card")?.optBoolean("guest", false) == true

    /** Our registered account while we carry its guest card, else our own id. */
    fun convMe(): String = gacct()?.optString("account")?.takeIf { it.isNotEmpty() } ?: myId()

    /** The other id paired with gid through the aliases (one containing '-'), or empty. */
    fun pairOf(gid: String): String = alias().ids(gid)
        .firstOrNull { it != gid && it.contains('-') }.orEmpty()

    /** The stored alias map wrapped in a MeshAlias. */
    fun alias(): MeshAlias =
        MeshAlias(read { o -> o.optJSONObject("alias")?.let { j -> j.keys().asSequence().associateWith { j.optString(it) }.toMutableMap() } ?: hashMapOf() })

    /** Learns that old and now are the same; saved only when that changed something. */
    @Synchronized
    fun learnAlias(old: String, now: String): Boolean {
        // learn works on a copy, and the whole alias map is written back only when it reports a
        // change.
        val a = alias()
        if (!a.learn(old, now)) return false
        edit { o ->
            val m = JSONObject(); a.all().forEach { (k, v) -> m.put(k, v) }
            o.put("alias", m)
        }
        return true
    }

    /** Every id that is ours: aliases, old ids and the guest's registered account. */
    fun myIds(me: String = myId()): Set<String> {
        // An empty id owns nothing, so an empty string never counts as one of ours.
        if (me.isEmpty()) return emptySet()
        return alias().ids(me) + olds(me).keys + listOfNotNull(gacct()?.optString("account")?.takeIf { it.isNotEmpty() })
    }

    /** Old ids of ours, from previous cards and the senders of our own envelopes, resolved by MeshAlt. */
    fun olds(me: String = myId()): Map<String, String> = read { o ->
        val list = buildList {
            // Old card bodies and the "from" of our own envelopes both feed MeshAlt.olds.
            o.optJSONArray("oldcards")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { add(it) } }
            for (key in listOf("mine", "stout")) {
                o.optJSONArray(key)?.let { a ->
                    for (i in 0 until a.length()) a.optJSONObject(i)?.optJSONObject("env")?.optJSONObject("from")?.let { add(it) }
                }
            }
        }
        MeshAlt.olds(me, MeshSign.pub().orEmpty(), list)
    }

    /** A summary line: how many old ids were found, how many can be signed for, and how many of them lack a sign key. */
    fun oldsSeen(me: String = myId()): String = read { o ->
        val list = buildList {
            o.optJSONArray("oldcards")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { add(it) } }
            for (key in listOf("mine", "stout")) {
                o.optJSONArray(key)?.let { a ->
                    for (i in 0 until a.length()) a.optJSONObject(i)?.optJSONObject("env")?.optJSONObject("from")?.let { add(it) }
                }
            }
        }
        // This uses the same id rule as myIdOf, and our current id is not counted as an old one.
        val seen = list.map { c -> c.optString("account").ifEmpty { if (c.optBoolean("guest", false)) c.optString("gid") else "" } }
            .filter { it.isNotEmpty() && it != me }.toSet()
        // Entries with no sign_key are counted by distinct id, and only ids already in seen are
        // included.
        val nokey = list.filter { it.optString("sign_key").isEmpty() }
            .map { it.optString("account").ifEmpty { it.optString("gid") } }
            .filter { it in seen }.toSet().size
        "found ${seen.size}, signable ${MeshAlt.olds(me, MeshSign.pub().orEmpty(), list).size}, without a key $nokey"
    }

    /** The signing key known for an id, from the cache or else from the senders of received envelopes. */
    fun signKeyOf(id: String): String {
        // The cache is checked first. A key found by scanning "got" is not cached here.
        val cached = read { o -> o.optJSONObject("signk")?.optString(id, "") ?: "" }
        return cached.ifEmpty {
            read { o ->
                o.optJSONArray("got")?.let { a ->
                    val senders = (0 until a.length()).mapNotNull {
                        // An entry may hold its sender under "env.from" or directly under "from".
                        a.optJSONObject(it)?.optJSONObject("env")?.optJSONObject("from") ?: a.optJSONObject(it)?.optJSONObject("from")
                    }
                    senders.find {
                        ((it.optString("account").ifEmpty { it.optString("gid") }) == id || it.optString("id") == id) &&
                            it.optString("sign_key").isNotEmpty()
                    }?.optString("sign_key")
                }.orEmpty()
            }
        }
    }

    /** Caches the signing key seen for an id. */
    fun noteSignKey(id: String, sk: String) {
        // If the key is already known, it returns without saving. Otherwise the check itself may
        // scan every received envelope.
        if (id.isEmpty() || sk.isEmpty() || signKeyOf(id) == sk) return
        edit { o ->
            val m = obj(o, "signk")
            // cap the cache by dropping the first key
            if (m.length() > 2000) m.keys().asSequence().firstOrNull()?.let { m.remove(it) }
            // One key is dropped once the map holds more than 2000, so it tops out at 2001
            // entries.
            m.put(id, sk)
        }
    }

    /** Stores our card; a card with a new id keeps the old one among the old cards and learns the alias. */
    fun setCard(card: JSONObject) {
        // Both values are taken before the edit, because the edit replaces the card they come
        // from.
        val old = myId()
        val oldBody = card()?.optJSONObject("card")
        edit { o ->
            o.put("card", card)
            // keep the previous card so its id still counts as ours
            if (oldBody != null && old.isNotEmpty() && old != myIdOf(card)) {
                arr(o, "oldcards").apply {
                    put(oldBody)
                    // keep the last five
                    while (length() > 5) remove(0)
                }
            }
        }
        // the old id and the new one become aliases of each other
        val now = myId()
        // The alias is learned in its own edit, after the card is saved.
        if (old.isNotEmpty() && now.isNotEmpty() && old != now) learnAlias(old, now)
    }

    // --- the guest's registered account ---

    fun gacct(): JSONObject? = read { o ->
        // only while our card is the guest card it belongs to
        o.optJSONObject("gacct")?.takeIf {
            // The account counts only while our card is a guest card with the same gid. Otherwise
            // this is null and convMe falls back to myId.
            val body = o.optJSONObject("card")?.optJSONObject("card")
            body?.optBoolean("guest", false) == true && body.optString("gid") == it.optString("gid")
        }
    }

    // --- who we met, and when ---

    fun met(id: String): Boolean = read { it.optJSONObject("met")?.has(id) == true }
    /**
     * Only the presence of the id is checked by met. The time is kept as a value.
     */
    fun markMet(id: String) = edit { obj(it, "met").put(id, System.currentTimeMillis()) }

    // --- the log the panel shows, bounded ---

    fun log(line: String) {
        edit {
            arr(it, "log").apply {
                // Text is cut to 120 characters and the log keeps its last 30 entries, dropping
                // the oldest first.
                put(JSONObject().put("t", System.currentTimeMillis()).put("text", line.take(120)))
                while (length() > 30) remove(0)     // keep the last 30 lines
            }
            // Unit keeps the JSONArray from being returned out of edit.
            Unit
        }
    }

    /**
     * The caller gets the old array and the store gets a fresh one, all under one lock, so no line
     * is lost or shown twice.
     */
    fun takeLog(): JSONArray = edit { o ->
        val a = arr(o, "log")
        o.put("log", JSONArray())
        a
    }

    // --- everyone we have met or kept ---

    fun peer(id: String): MeshCard.Peer? = read { MeshCard.Peer.fromJson(it.optJSONObject("peers")?.optJSONObject(id)) }

    /**
     * Entries that fromJson rejects are skipped. A missing "seen" reads as 0.
     */
    fun peers(): List<Pair<MeshCard.Peer, Long>> = read { o ->
        val p = o.optJSONObject("peers") ?: return@read emptyList()
        p.keys().asSequence().mapNotNull { id ->
            val e = p.optJSONObject(id) ?: return@mapNotNull null
            MeshCard.Peer.fromJson(e)?.let { it to e.optLong("seen", 0) }
        }.toList()
    }

    /**
     * "seen" lives inside the peer entry, where prune reads it.
     */
    fun putPeer(p: MeshCard.Peer, seen: Long) = edit {
        val peers = obj(it, "peers")
        val logged = peers.optJSONObject(p.id)?.optLong("logged", 0L) ?: 0L
        peers.put(p.id, p.toJson().put("seen", seen).apply { if (logged > 0) put("logged", logged) })
    }

    // --- seen-sets, kept for SEEN_MS ---

    fun seen(key: String): Boolean = read { it.optJSONObject("seen")?.has(key) == true }
    fun markSeen(key: String) = edit { obj(it, "seen").put(key, System.currentTimeMillis()) }

    /** Drops old seen keys, envelopes and peers, and caps the stout list at 200. */
    fun prune(now: Long) = edit { o ->
        o.optJSONObject("seen")?.let { s ->
            for (k in s.keys().asSequence().toList()) if (now - s.optLong(k, 0L) > SEEN_MS) s.remove(k)
        }
        // Entries that are not objects, or that lack "at" (read as 0), fall out here.
        for (key in listOf("got", "mine")) {
            o.optJSONArray(key)?.let { a ->
                val kept = (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                    .filter { now - it.optLong("at", 0) <= KEEP_MS }
                o.put(key, JSONArray(kept))
            }
        }
        // peers unseen for a week go
        o.optJSONObject("peers")?.let { p ->
            for (k in p.keys().asSequence().toList()) {
                // A peer without "seen" counts as 0 and is removed.
                if (now - (p.optJSONObject(k)?.optLong("seen", 0) ?: 0) > KEEP_MS) p.remove(k)
            }
        }
        // cap the stout list
        o.optJSONArray("stout")?.let { a -> while (a.length() > 200) a.remove(0) }
    }

    // --- media, plain files next to the store, one per id, written atomic and dropped after KEEP_MS ---

    private fun mediaDir(): File = File(file.parentFile, "mesh-media").apply { mkdirs() }

    // media ids become file names, so only 22 url-safe characters are allowed
    private fun isValidId(id: String) = id.matches(Regex("^[A-Za-z0-9_-]{22}\$"))

    /** false when the id is bad or the bytes wont write */
    fun putMedia(id: String, b: ByteArray): Boolean {
        // Exactly 22 characters from [A-Za-z0-9_-], so the name has no "/" or ".", cannot leave
        // the folder, and cannot clash with the ".tmp" or ".parts" names.
        if (!isValidId(id)) return false
        return try {
            val dst = File(mediaDir(), id); val tmp = File(mediaDir(), "$id.tmp")
            // The target is deleted first because File.renameTo may fail onto an existing file on
            // some platforms.
            tmp.writeBytes(b); dst.delete()
            // If the rename fails, the bytes are written directly and the tmp file is removed.
            if (!tmp.renameTo(dst)) { dst.writeBytes(b); tmp.delete() }
            File(mediaDir(), "$id.parts").deleteRecursively()   // the chunks did their job
            true
        } catch (_: Exception) { false }
    }
    /**
     * Returns null for a bad id, a missing file, or a read error.
     */
    fun media(id: String): ByteArray? = if (!isValidId(id)) null else
        try { File(mediaDir(), id).takeIf { it.isFile }?.readBytes() } catch (_: Exception) { null }
    /** whether the whole file for an id is held */
    fun hasMedia(id: String) = isValidId(id) && File(mediaDir(), id).isFile
    /**
     * Removes both the whole file and any chunks for that id.
     */
    fun dropMedia(id: String) { if (isValidId(id)) { File(mediaDir(), id).delete(); File(mediaDir(), "$id.parts").deleteRecursively() } }
    /** every id we hold */
    fun mediaIds(): List<String> = mediaDir().list()?.filter { isValidId(it) && File(mediaDir(), it).isFile } ?: emptyList()

    // --- partial media, one folder per id, one file per chunk ---

    fun putPart(id: String, n: Int, b: ByteArray) { if (isValidId(id)) try {
        // Chunk n is a file named n, so a repeated chunk replaces the earlier one. Failures are
        // silently ignored.
        val dir = File(mediaDir(), "$id.parts").apply { mkdirs() }
        File(dir, n.toString()).writeBytes(b)
    } catch (_: Exception) {} }
    /** The chunk indices we hold for an id, sorted. */
    fun partsHave(id: String): List<Int> {
        if (!isValidId(id)) return emptyList()
        // Names that are not numbers are skipped.
        return File(mediaDir(), "$id.parts").list()?.mapNotNull { it.toIntOrNull() }?.sorted() ?: emptyList()
    }
    /** the chunks in order once all are there, else null */
    fun parts(id: String, of: Int): List<ByteArray>? = try {
        (0 until of).map { File(File(mediaDir(), "$id.parts"), it.toString()).readBytes() }
    } catch (_: Exception) { null }
    /**
     * Whole files, chunk folders and leftover tmp files all age out by their modification time.
     */
    fun pruneMedia(now: Long) { mediaDir().listFiles()?.forEach {
        if (now - it.lastModified() > KEEP_MS) it.deleteRecursively()
    } }

    // --------- people we talk to directly ---------

    /** The state stored in the allow list for an account, or empty. */
    fun allowOf(account: String): String = read { o ->
        val a = o.optJSONArray("allow") ?: return@read ""
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.find { it.optString("account") == account }
            ?.optString("state", "") ?: ""
    }

    fun knownNames(): Set<String> = read { o ->
        listOf("keys", "allow").flatMap { key ->
            o.optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optString("account")?.takeIf { s -> s.isNotEmpty() } } } ?: emptyList()
        }.map { MeshCard.endpointName(it) }.toSet()
    }

    /** A display label for an account: a stored email, else @username, else empty. */
    fun labelOf(account: String, peer: MeshCard.Peer?): String = read { o ->
        val key = o.optJSONArray("keys")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) }.find { it.optString("account") == account } }
        // The label comes from the keys email first, then the allow email, then @username.
        val allow = o.optJSONArray("allow")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) }.find { it.optString("account") == account } }
        key?.optString("email")?.takeIf { it.isNotEmpty() } ?: allow?.optString("email")?.takeIf { it.isNotEmpty() }
            ?: peer?.username?.takeIf { it.isNotEmpty() }?.let { "@$it" } ?: ""
    }

    /** True when the account is in our keys or allow lists. */
    fun known(account: String): Boolean = read { o ->
        listOf("keys", "allow").any { key ->
            o.optJSONArray(key)?.let { a -> (0 until a.length()).any { a.optJSONObject(it)?.optString("account") == account } } ?: false
        }
    }

    companion object {
        /**
         * 7 × 86,400,000 = 604,800,000 ms.
         */
        const val KEEP_MS = 7L * 24 * 60 * 60 * 1000            // one week (envelopes, peers, media)
        /**
         * 10 × 86,400,000 = 864,000,000 ms.
         */
        const val SEEN_MS = 10L * 24 * 60 * 60 * 1000           // ten days

        /**
         * Volatile plus the second check inside synchronized means only one store is created, and
         * it is seen by every thread.
         */
        @Volatile private var one: MeshStore? = null
        fun get(c: Context): MeshStore = one ?: synchronized(this) {
            // applicationContext keeps the singleton from holding on to an Activity.
            one ?: MeshStore(File(c.applicationContext.filesDir, "mesh.json")).also { one = it }
        }
    }
}
