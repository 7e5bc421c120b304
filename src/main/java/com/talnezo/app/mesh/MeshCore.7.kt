package com.talnezo.app.mesh

import android.content.Context
import android.os.BatteryManager
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

object MeshCore {

    @Volatile private var app: Context? = null
    @Volatile private var station = false
    @Volatile private var viaName = ""

    // round-trip times of answered warmth probes
    private val warmRtt: MutableList<Long> = Collections.synchronizedList(ArrayList())
    // what each bt peer said about being on a wifi network, by base name
    private val peerNet = ConcurrentHashMap<String, Boolean>()
    // base names whose link was already torn down once to be remade
    private val remade: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val chirpRelay: MeshChirp.Forwarder
    private val rstat = ConcurrentHashMap<String, Rs>()

    @Volatile private var rangeTask: ScheduledFuture<*>? = null

    /**
     * Sends our hello on a link. A station hello carries its place name but never a card; a phone
     * with no card of its own sends nothing.
     */
    private fun hello(ep: Ep) {
        val a = app ?: return
        val aw = if (MeshAware.supported(a)) 1 else 0
        val wn = if (onWifiNet(a)) 1 else 0
        if (station) {
            ep.sentCard = true
            transmit(
                ep,
                JSONObject()
                    .put("t", "hello")
                    .put("station", true)
                    .put("name", viaName)
                    .put("aw", aw)
                    .put("wn", wn)
                    .put("dev", dev(a))
            )
            return
        }
        val s = MeshStore.get(a)
        val card = s.card() ?: return
        // Gateway fields go in only when media goes via gateway: the hashes served now, plus gw=1
        // while a gateway is active.
        val withIdx: (JSONObject) -> JSONObject = { h ->
            if (!MeshMedia.viaGateway(false, station)) h
            else {
                val o = h.put("has", hasNow(a))
                if (MeshGateway.active(a) != null) o.put("gw", 1)
                o
            }
        }
        // The card goes out only while finding, or to a peer known by name or account;
        // anyone else gets a hello without it.
        val known = s.find ||
            s.knownNames().contains(MeshAsk.person(ep.name)) ||
            ep.peer?.let { s.known(it.account) } == true
        if (!known) {
            transmit(
                ep,
                withIdx(
                    JSONObject()
                        .put("t", "hello")
                        .put("find", "off")
                        .put("aw", aw)
                        .put("wn", wn)
                        .put("dev", dev(a))
                )
            )
            return
        }
        // sentCard keeps the reply paths in handle from sending our card again on this link.
        ep.sentCard = true
        val o = JSONObject()
            .put("t", "hello")
            .put("card", card.optJSONObject("card"))
            .put("sig", card.optString("sig"))
            .put("find", if (s.find) "on" else "off")
            .put("aw", aw)
            .put("wn", wn)
            .put("dev", dev(a))
        // Alternate-route claims are attached only when there are any.
        myClaims(s).takeIf { it.isNotEmpty() }?.let { cl ->
            o.put("alts", JSONArray().also { arr -> cl.forEach { arr.put(MeshAlt.json(it)) } })
        }
        transmit(ep, withIdx(o))
    }

    /**
     * Handles one inbound frame on a link. Ping and pong are answered before the context is
     * checked, so they work even before it is set.
     */
    private fun handle(ep: Ep, o: JSONObject) {
        // any inbound frame on a ranging link is a sample of the path
        if (rangeTask != null) rstat[rkey(ep)]?.rx = System.currentTimeMillis()
        // note traffic on the wifi aware link
        if (ep.link == "aware") used(ep.aw, o.optString("t"))
        if (o.optString("t") == "ping") {
            transmit(ep, JSONObject().put("t", "pong").put("n", o.optInt("n")).put("at", o.optLong("at")).put("m", model()))
            return
        }
        if (o.optString("t") == "pong") {
            // -522 marks the pong of a warmth probe
            if (o.optInt("n") == -522) {
                ep.warmAt = 0L
                // The probe's own send time comes back in at, so this is the round trip on our
                // clock; it is clamped at zero in case the clock stepped back.
                warmRtt.add((System.currentTimeMillis() - o.optLong("at")).coerceAtLeast(0))
            } else rangePong(ep, o)
            return
        }
        // Every frame type below needs the context and is dropped without it.
        val a = app ?: return
        val s = MeshStore.get(a)
        val now = System.currentTimeMillis()
        when (o.optString("t")) {
            "hello" -> {
                // Gateway discovery rides the hello: the gateway flag and the
                // hashes the other side serves
                if (MeshMedia.viaGateway(false, station)) {
                    ep.gw = o.optInt("gw", 0) == 1
                    val hs = o.optJSONArray("has")
                    // hs!! cannot fail here: a missing array gives a length of zero and an empty
                    // range.
                    ep.has = (0 until (hs?.length() ?: 0)).map { hs!!.optString(it) }.toSet()
                    if (ep.gw) gwMedia(ep)
                    if (ep.has.isNotEmpty() && hs != null) askHas(ep, hs)
                }
                // remember what this peer says about its own net, whatever happens next
                if (o.has("wn") && ep.link == "bt" && !ep.name.startsWith("?")) {
                    peerNet[MeshAsk.base(ep.name)] = o.optInt("wn") == 1
                }
                // a bt link that can be upgraded may be torn down here to be remade
                if (o.has("aw") && awareHello(a, ep, o.optInt("aw") == 1)) return
                // the other side's device id lets older links to it be dropped
                if (ep.link == "bt" && o.optString("dev").length > 0 && ep.dev.isEmpty()) {
                    // The device id is taken only once per link, so older links are dropped only
                    // once.
                    ep.dev = o.optString("dev")
                    dropOlder(ep)
                }
                if (o.optBoolean("station", false)) {
                    // mark the link as a station before telling peers
                    val fresh = !ep.station
                    ep.station = true
                    ep.place = cleanName(o.optString("name", ""))
                    // Peers are told only on the first station hello of this link.
                    if (fresh) tellPeers(a)
                    return
                }
                val cj = o.optJSONObject("card")
                if (station) {
                    // A station only checks the card and cuts links whose card fails.
                    if (cj != null && MeshCard.check(cj, o.optString("sig", ""), now) == null) cut(ep)
                    return
                }
                if (cj == null) {
                    // Send our card back while finding, or when this peer is known by name.
                    if (!ep.sentCard && (s.find || s.knownNames().contains(MeshAsk.person(ep.name)))) hello(ep)
                    return
                }
                val peer = MeshCard.check(cj, o.optString("sig", ""), now)
                // A card that fails the check cuts the link.
                if (peer == null) {
                    cut(ep)
                    return
                }
                if (peer.id == s.myId()) {
                    // Our own card came back: mark the link as our own device when allowed.
                    if (MeshFastLink.ownDevice(ep.own)) {
                        ep.own = true
                        ml("own device linked " + MeshAsk.base(ep.name).take(8))
                    }
                    return
                }
                // Read before ep.peer is set, so it is true only for the first verified card on
                // this link.
                val first = ep.peer == null
                ep.peer = peer
                // a link first met as "?xxxx" gets its real name now that a card names it
                if (ep.name.startsWith("?") && ep.link == "bt") {
                    ep.name = MeshAsk.devName(MeshCard.endpointName(peer.id), o.optString("dev"))
                    dropOlder(ep)
                    if (o.has("aw")) awareHello(a, ep, o.optInt("aw") == 1)
                    // card verified, name real: say have
                    have(ep, true)
                }
                val wasKnown = s.peer(peer.id)
                s.putPeer(peer, now)
                // remember the signing key of every verified peer
                cj.optString("sign_key").takeIf { it.isNotEmpty() }?.let { s.noteSignKey(peer.id, it) }
                // alternate routes this peer advertises in its hello
                val peerId = peer.id
                // At most five alternates are read from one hello.
                o.optJSONArray("alts")?.let { arr ->
                    for (i in 0 until arr.length().coerceAtMost(5)) {
                        MeshAlt.fromJson(arr.optJSONObject(i))?.let { c -> altIn(a, c, { it == peerId }, "hello") }
                    }
                }
                // Logged for a new peer, or on a link's first card once the last log is over an
                // hour (3,600,000 ms) old; the time is saved in the store, so the hour holds
                // across links.
                if (first && (wasKnown == null || now - s.read { it.optJSONObject("peers")?.optJSONObject(peer.id)?.optLong("logged", 0) ?: 0 }.toLong() > 3_600_000L)) {
                    s.edit { it.optJSONObject("peers")?.optJSONObject(peer.id)?.put("logged", now) }
                    val who = peer.name.ifEmpty { if (peer.username.isNotEmpty()) "@${peer.username}" else "someone" }
                    s.log("mesh: peer $who ${if (peer.verified) "verified" else "unverified"}")
                }
                // answer with our card if this peer's account is known
                if (!ep.sentCard && !peer.guest && s.known(peer.account)) hello(ep)
                // retry stored pages now that the peer is known
                flush(ep)
                tellPeers(a)
            }
            "find" -> onEnv(a, ep, o, now)
            "page" -> onEnv(a, ep, o, now)
            "st" -> onEnv(a, ep, o, now)
            "done" -> onEnv(a, ep, o, now)
            "have" -> onHave(a, ep, o, now)
            "want" -> if (o.optInt("gw", 0) == 1) gwWantIn(a, ep, o) else onWant(a, ep, o)
            "part" -> if (o.optInt("gw", 0) == 1) gwPartIn(a, ep, o) else onPart(a, ep, o)
            "found" -> onEnv(a, ep, o, now)
            "chirp-here", "chirp", "chirp-floor" -> {
                // A station relays chirps only when MeshChirp allows stations.
                if (station && !MeshChirp.stations()) return
                chirpRelay.take(ep.id, o, now)
            }
            "chirp-ack" -> if (MeshPass.unknown(o)) onEnv(a, ep, o, now)
            else -> {
                // Types not named above, like chirp-ack, reach onEnv only when MeshPass.unknown
                // accepts them.
                if (MeshPass.unknown(o)) onEnv(a, ep, o, now)
            }
        }
    }

    /**
     * Acts on what a bt peer's hello says about its wifi aware: the link may be
     * torn down once so it can be remade. Returns true when it was.
     */
    private fun awareHello(a: Context, ep: Ep, aw: Boolean): Boolean {
        // Links still named "?xxxx" have no verified card yet and are left alone.
        if (ep.link != "bt" || ep.name.startsWith("?")) return false
        peerAware(a, ep.name, aw)
        val base = MeshAsk.base(ep.name)
        val up = upgradeFor(a, ep.name)
        val dis = disruptFor(a, ep.name, up)
        // Whether this base was already remade is passed along; the base is recorded before the
        // link is dropped.
        if (MeshFastLink.remake(ep.out, ep.up && (ep.dis || !dis), up, base in remade)) {
            remade.add(base)
            ml("link upgrade remake ${base.take(8)} (${if (MeshAware.supported(a)) "it has" else "this phone has"} no wifi aware)")
            // True tells the caller to stop handling the hello of a link that is now dead.
            linkDead(ep, "upgrade remake")
            return true
        }
        return false
    }

    // Dedup key of an envelope, by its type.
    private fun keyOf(o: JSONObject): String? {
        val idx = o.optString("id")
        val from = o.optJSONObject("from")?.let { it.optString("account").ifEmpty { it.optString("gid") } }.orEmpty()
        // The group part ends the st and page keys. A done with an empty id has no key (null), and
        // a find key holds exp, so a renewed find gets a new key.
        val group = NearbyPlan.groupKey(o.optJSONObject("body")?.optBoolean("group") == true, tags(o))
        return when (o.optString("t")) {
            "st" -> "s:$idx|${o.optString("st")}|$from|${o.optJSONObject("body")?.optString("id")?.takeIf { it.isNotEmpty() }?.let { "|$it" }.orEmpty()}$group"
            "done" -> idx.takeIf { it.isNotEmpty() }?.let { "d:$it" }
            "find" -> "f:${o.optString("q")}|$from|${o.optLong("exp")}"
            "page" -> "p:$idx$group"
            "found" -> "F:${o.optString("q")}|${o.optJSONObject("card")?.optString("account").orEmpty()}"
            else -> MeshPass.keyOf(o)
        }
    }

    /**
     * Null whenever keyOf gives no key.
     */
    private fun shortOf(o: JSONObject): String? = keyOf(o)?.let { MeshCard.short(it) }

    // Absolute lifetime: ten minutes for find/found, a week for the rest, cut to the
    // envelope's own exp, or else to a week after it was sent.
    private fun expOf(o: JSONObject, now: Long): Long {
        // E.g. a page with no exp sent two days ago: min(now + 7 days, sent_at + 7 days) leaves
        // five days. A find with exp 3 minutes ahead lives 3 minutes, not 10.
        return (
            (if (o.optString("t") == "find" || o.optString("t") == "found") 600_000L else 604_800_000L) +
                now
            )
            .coerceAtMost(
                o.optLong("exp", 0).takeIf { it > 0 }
                    ?: (o.optLong("sent_at", 0L).takeIf { it > 0L } ?: o.optLong("at", now)).plus(604_800_000L)
            )
    }

    // Sliding window: records `now` and answers true while fewer than `max` entries
    // fall within `windowMs`.
    private fun room(q: ArrayDeque<Long>, max: Int, windowMs: Long, now: Long): Boolean = synchronized(q) {
        // E.g. max 3, window 1000: entries 0, 200, 900 and now 1000 drop 0 (1000 - 0 >= 1000),
        // leaving two, so 1000 is added and the answer is true.
        while (q.isNotEmpty() && now - q.first() >= windowMs) q.removeFirst()
        // A refused call is not recorded, so refusals do not extend the block.
        if (q.size >= max) return false
        q.addLast(now)
        return true
    }

    // Relaying is budgeted by battery level and charging state.
    @Volatile private var relayed = 0
    @Volatile private var relayedLogged = 0L
    private val lowN = AtomicInteger()
    @Volatile private var lowSaid = false

    private fun relaysNow(a: Context, s: MeshStore): Boolean {
        // Any failure reading the battery gives level -1 and not charging.
        val bm = try { a.getSystemService(BatteryManager::class.java) } catch (_: Exception) { null }
        val level = try { bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1 } catch (_: Exception) { -1 }
        val charging = try { bm?.isCharging == true } catch (_: Exception) { false }
        // lowN rises on every call, whatever the outcome.
        val go = MeshBudget.relaysNow(level, charging, lowN.incrementAndGet())
        // Low only at 0 to 19 % while not charging; an unknown level (-1) never counts as low.
        val low = level in 0..19 && !charging
        // Logged only when the low state flips, not on every call.
        if (low != lowSaid) {
            lowSaid = low
            s.log(if (low) "mesh: battery low ($level %), passing fewer pages along" else "mesh: battery ok, passing pages along again")
        }
        return go
    }

    private fun logRelayed(s: MeshStore) {
        if (relayed > 0) {
            s.log("mesh: relayed $relayed ${if (relayed == 1) "page" else "pages"}")
            relayed = 0
        }
        // Updated even when nothing was relayed and nothing logged.
        relayedLogged = System.currentTimeMillis()
    }
}
