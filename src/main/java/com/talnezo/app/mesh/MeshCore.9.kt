package com.talnezo.app.mesh

import android.content.Context
import com.talnezo.app.Brand
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

// Part 10 of 20 of the MeshCore object, the mesh networking code.
// This part handles incoming envelopes, relaying, done notices, user search and answers,
// and flushing stored messages to peers.
// Members used here that are declared in other parts:
//   private fun emit(ev: String, data: JSONObject)
//   val active: Boolean
//   fun transmit(ep: Ep, env: JSONObject, done: (() -> Unit)? = null): Boolean
//   private fun connected(peerId: String): Ep?
//   fun inRange(peerId: String): Boolean
//   private fun devSent(s: MeshStore, id: String, name: String)
//   private fun shortOf(o: JSONObject): String?
//   private fun expOf(o: JSONObject, now: Long): Long
//   private fun room(q: ArrayDeque<Long>, i: Int, ms: Long, now: Long): Boolean
//   private fun logRelayed(s: MeshStore)
//   private fun spray(env: JSONObject, s: String?, except: Ep?)
//   private fun onCardBack(a: Context, o: JSONObject)
//   private fun owe(s: MeshStore, x: JSONObject)
//   private fun tags(o: JSONObject): Set<String>
//   private fun card(a: Context): JSONObject?
//   private fun forMe(s: MeshStore, me: String, id: String, o: JSONObject): Boolean
//   private fun onPage(a: Context, env: JSONObject, from: MeshCard.Peer)
//   fun seen(a: Context, id: String)
//   private fun farFind(a: Context, q: String, askerId: String?, mine: Boolean)
//   private fun askMedia(ep: Ep)
//   private fun gwMedia(ep: Ep)
//   private fun carryFrom(ep: Ep, id: String)
//   private fun carryAsk(ep: Ep, id: String)
//   private class Ep
//   onRefused, onSt, relaysNow, signOk, tellPeers
object MeshCore {

    private val USER = Regex("^[a-z0-9][a-z0-9._]{2,19}$")

    private val work: ExecutorService = Executors.newSingleThreadExecutor()

    @Volatile private var relayer = false
    @Volatile private var station = false
    @Volatile private var app: Context? = null

    @Volatile private var hold = MeshHold.phone()

    @Volatile var viaName = ""

    // Per sender windows. Plus one for all find asks.
    private val perSender = ConcurrentHashMap<String, ArrayDeque<Long>>()
    private val findsIn = ArrayDeque<Long>()
    private val myFinds = ArrayDeque<Long>()
    private val finding = ConcurrentHashMap<String, String>()
    private val later: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    @Volatile private var relayed = 0
    @Volatile private var relayedLogged = 0L

    private fun onEnv(a: Context, ep: Ep, o: JSONObject, now: Long) {
        val s = MeshStore.get(a)
        val t = o.optString("t")
        val home = t == "find" || t == "found"
        // Hops outside 0..30 for find/found, or 0..100 for other kinds, are dropped.
        if (o.optInt("hops", 0) < 0 || o.optInt("hops", 0) > (if (home) 30 else 100)) return
        val exp = expOf(o, now)
        if (exp < now) return
        val server = MeshPass.unknown(o)
        // Envelopes MeshPass reports as unknown must also pass its check, with a limit of 100.
        if (server && !MeshPass.ok(o, now, exp, 100)) return
        // A done has no sender. A found must carry a valid card. A server envelope flagged srv may
        // have no valid sender, and every other envelope needs one.
        val from: MeshCard.Peer? = when {
            t == "done" -> null
            t == "found" -> MeshCard.check(o.optJSONObject("card"), o.optString("sig", ""), now)
                .also { if (it == null) return }
            server && o.optBoolean("srv", false) -> MeshCard.check(o.optJSONObject("from"), o.optString("sig", ""), now)
            else -> MeshCard.check(o.optJSONObject("from"), o.optString("sig", ""), now).also { if (it == null) return }
        }
        // The srv flag is only accepted on page and status envelopes that MeshPass reports as
        // unknown.
        if (o.optBoolean("srv", false) && t !in setOf("page", "st") && !server) return
        if (o.optBoolean("srv", false)) {
            if (!MeshCard.srvOk(o)) return
        } else {
            // Pages and status from a known, non-guest sender must carry a valid signature; card joins pass.
            if (t in setOf("page", "st") && o.optString("st") != "card") {
                if (from != null && !from.guest && !signOk(s, o, from)) return
            }
        }
        // Remember the sender's signing key when it sends one.
        from?.let { f ->
            o.optJSONObject("from")?.optString("sign_key")?.let { if (it.isNotEmpty()) s.noteSignKey(f.id, it) }
        }
        val me = if (station) "" else s.myId()

        if (!station && t == "st" && o.optString("st") == "card"
            && o.optBoolean("srv", false) && tags(o).contains(MeshCard.tag(me, o.optString("id")))) {
            onCardBack(a, o); return
        }
        if (!station && t == "st" && o.optString("st") == "refused"
            && o.optBoolean("srv", false) && tags(o).contains(MeshCard.tag(me, o.optString("id")))) {
            onRefused(a, o); return
        }

        // Echoes of this phone's own envelopes stop here.
        if (from != null && from.id == me) return

        val poster = when (t) {
            "find" -> false
            "found" -> tags(o).contains(MeshCard.tag(me, o.optString("q")))
            "page", "st" -> forMe(s, me, o.optString("id"), o)
            else -> false
        }
        val groupPass = poster && t == "page" && NearbyPlan.groupPassOn(
            false,
            o.optJSONObject("body")?.optBoolean("group") == true, tags(o).size
        )

        if (hold.route(poster, s.relay) == "mine") {
            when (t) {
                "found" -> { onFound(a, o, from!!); return }
                "page" -> {
                    onPage(a, o, from!!)
                    askMedia(ep)
                    if (ep.gw) gwMedia(ep)
                    else if (MeshMedia.viaGateway(false, station) && ep.peer?.id != from.id && MeshMedia.has(o.optJSONObject("body"))) carryAsk(ep, o.optString("id"))
                    // Only a group page addressed here goes on to be relayed; other pages for this
                    // phone stop once handled.
                    if (!groupPass) return
                }
                "st" -> { onSt(a, o, from!!); askMedia(ep); return }
            }
        }

        val sid = shortOf(o) ?: return
        // A repeat copy still records this link as one that already has it, then stops.
        if (s.seen("r:$sid")) { MeshRelay.sent(a, sid, ep.name); return }
        // The id is marked seen before a find is answered, so a second copy of the same find is
        // neither answered nor relayed.
        s.markSeen("r:$sid")

        // A find for this phone's own username is answered here and not relayed.
        if (t == "find" && !station && answerFind(a, o, from!!, now)) return

        if (t == "done") {
            // The original id is marked seen too, so a late copy of the cancelled envelope is not
            // relayed again.
            MeshRelay.remove(a, o.optString("id")); s.markSeen("r:${o.optString("id")}")
        }
        // A group page for this phone is relayed even when the route says drop.
        if (!groupPass && hold.route(false, s.relay) == "drop") return

        // All finds share one window of 30 per minute; other kinds get 60 per hour per sender, and
        // server-sent ones without a sender share the "srv" window. Done notices are never
        // limited.
        if (t == "find") { if (!room(findsIn, 30, 60_000, now)) return }
        else if (t != "done") {
            val d = perSender.getOrPut(from?.id ?: "srv") { ArrayDeque() }
            if (!room(d, 60, 3_600_000, now)) return
        }

        val hops = o.optInt("hops", 0) + 1
        // The limit is checked again after the increment, so an envelope that arrived at exactly
        // 30 (find/found) or 100 hops is not passed on.
        if (hops > (if (home) 30 else 100)) return
        // Hops are set on a copy, so the envelope handled above keeps its incoming count.
        val out = JSONObject(o.toString()).put("hops", hops)
        // Relayers stamp their name on pages that don't carry one yet.
        if (relayer && t == "page" && !out.has("via") && viaName.isNotEmpty()) out.put("via", viaName)

        // Finds, founds and done notices are always relayed; pages and status updates only when
        // relaysNow allows.
        if (t in setOf("find", "found", "done") || relaysNow(a, s)) {
            // Finds and founds are only sprayed, never stored for later relay.
            if (t !in setOf("find", "found")) {
                val dropped = MeshRelay.put(a, sid, out, exp, from?.id ?: "", ep.name, now)
                if (dropped > 0) s.log("mesh: dropped $dropped (store full)")
                if (t == "page") {
                    relayed++
                    if (now - relayedLogged > 3_600_000) logRelayed(s)
                }
                if (t == "page" || t == "st" || server) MeshGateway.upSoon(a)
            }
            spray(out, sid, ep)
            // Let a relayer carry the media along when the media policy allows it.
            if (MeshMedia.relayTakes(false, station, t, o.optJSONObject("body"), o.optInt("hops", 0), (if (home) 30 else 100)))
                carryFrom(ep, o.optString("id"))
        } else return
    }

    // Spreads a done for env so relays drop their stored copy.
    private fun done(a: Context, env: JSONObject) {
        val id = shortOf(env) ?: return
        val now = System.currentTimeMillis()
        // Done notices live for 864,000,000 ms, which is 10 days.
        val exp = now + 864_000_000L
        val out = JSONObject().put("t", "done").put("id", id).put("hops", 0).put("fwd", 1).put("exp", exp)
        val outId = shortOf(out) ?: return
        val s = MeshStore.get(a)
        // Both ids are marked seen, so neither the original nor this done is relayed back to this
        // phone.
        s.markSeen("r:$id")
        s.markSeen("r:$outId")
        MeshRelay.put(a, outId, out, exp, s.myId(), null, now)
        spray(out, outId, null)
    }

    // Starts a search for a username over the mesh. The result arrives as a meshFound event.
    fun find(a: Context, username: String): JSONObject {
        val s = MeshStore.get(a)
        // For example, " @Alice" becomes "alice".
        val name = username.trim().removePrefix("@").lowercase(Locale.ROOT)
        // This keeps 3-20 characters that start with a letter or digit, with no run of two dots or
        // underscores and no trailing dot.
        if (!USER.matches(name) || Regex("[._]{2}").containsMatchIn(name) || name.endsWith(".")) {
            return JSONObject().put("error", "bad").put("message", "Use 3-20 letters, numbers, . or _")
        }
        val mine = card(a) ?: return JSONObject().put("error", "card")
            .put("message", Brand.t("Open Padd once with internet, then try again."))
        if (!active) return JSONObject().put("error", "off")
            .put("message", Brand.t("Find works while Padd reaches nearby phones."))
        val own = mine.optJSONObject("card")?.optString("username")?.lowercase(Locale.ROOT)
        if (own == name) return JSONObject().put("error", "self").put("message", "That\u2019s your username.")
        val now = System.currentTimeMillis()
        // The rate window is only checked after the earlier checks, so rejected input never uses
        // up a search.
        if (!room(myFinds, 5, 60_000, now)) {
            return JSONObject().put("error", "rate").put("message", "You searched 5 times this minute. Wait a little.")
        }
        val q = MeshCard.findQ(name)
        val env = JSONObject().put("t", "find").put("q", q)
            .put("from", mine.optJSONObject("card")).put("sig", mine.optString("sig")).put("hops", 0)
            .put("fwd", 1).put("exp", now + 600_000)
        // This phone's own find is marked seen so echoes of it are not relayed back.
        shortOf(env)?.let { s.markSeen("r:$it") }
        // onFound and the timeout both remove this entry; only the one that removes it emits
        // meshFound.
        finding[q] = name
        // Spraying runs on the work thread, not the caller's.
        work.execute { spray(env, null, null) }
        // Give up after 30 seconds without an answer.
        later.schedule(Runnable {
            if (finding.remove(q) != null) {
                s.log("mesh: find @$name not found")
                emit("meshFound", JSONObject().put("q", q).put("username", name).put("found", false))
            }
        }, 30L, TimeUnit.SECONDS)
        return JSONObject().put("ok", true).put("q", q)
    }

    // Answers a find that asks for this phone's username. True means the find stops here.
    private fun answerFind(a: Context, o: JSONObject, asker: MeshCard.Peer, now: Long): Boolean {
        val s = MeshStore.get(a)
        val mine = s.card() ?: return false
        val name = mine.optJSONObject("card")?.optString("username").orEmpty()
        // Returning false here lets a find that isn't for this phone keep travelling.
        if (!s.find || name.isEmpty() || MeshCard.findQ(name) != o.optString("q")) return false
        // A blocked asker gets no answer, but the find still stops here.
        if (!asker.guest && s.allowOf(asker.account) == "blocked") return true
        val f = JSONObject().put("t", "found").put("q", o.optString("q"))
            .put("card", mine.optJSONObject("card"))
            .put("sig", mine.optString("sig"))
            .put("to", org.json.JSONArray().put(MeshCard.tag(asker.id, o.optString("q"))))
            .put("hops", 0).put("fwd", 1).put("exp", now + 600_000)
        shortOf(f)?.let { s.markSeen("r:$it") }
        // Send straight to the asker when connected, else spray.
        val back = connected(asker.id)
        if (back == null || !transmit(back, f)) spray(f, null, null)
        return true
    }

    // Handles a found answer to one of this phone's own finds.
    private fun onFound(a: Context, o: JSONObject, peer: MeshCard.Peer) {
        val q = o.optString("q")
        // Answers to unknown or timed-out finds are ignored.
        val name = finding[q] ?: return
        // Guest cards, and cards whose username does not give q, are rejected.
        if (peer.guest || MeshCard.findQ(peer.username) != q) return
        finding.remove(q)
        val s = MeshStore.get(a)
        s.putPeer(peer, System.currentTimeMillis())
        s.log("mesh: find @$name found")
        emit("meshFound", JSONObject().put("q", q).put("username", name)
            .put("found", true).put("hops", o.optInt("hops", 0))
            .put("peer", peer.toJson().put("inRange", inRange(peer.id))))
        tellPeers(a)
    }

    // Sends what waits for the peer on ep: stored pages, then owed status updates.
    private fun flush(ep: Ep) {
        val a = app ?: return
        val pid = ep.peer?.id ?: return
        val s = MeshStore.get(a)
        // All ids the peer is known under.
        val kinIds = s.alias().ids(pid)
        val base = MeshAsk.base(ep.name)
        val now = System.currentTimeMillis()
        // Stored pages for this peer that have not expired and did not come in over this link.
        val pages = s.read { b ->
            val held = b.optJSONArray("out") ?: JSONArray()
            val list = mutableListOf<JSONObject>()
            for (i in 0 until held.length()) {
                val env = held.optJSONObject(i) ?: continue
                // A page that came in over this link is not sent back over it.
                if (env.optString("to") in kinIds && env.optString("via") != base && env.optLong("exp") >= now) list += env
            }
            list
        }
        for (env in pages) {
            if (transmit(ep, env)) {
                // One page can hold several cards, id is the card.
                val medId = env.optJSONObject("body")?.optString("id")?.takeIf { it.isNotEmpty() } ?: env.optString("id")
                devSent(s, medId, ep.name)
                s.log("mesh: page ${env.optString("id")} sent")
            }
        }
        // Take owed status updates for this peer out of the store; keep the rest.
        val mine = s.edit { b ->
            val stout = b.optJSONArray("stout") ?: JSONArray()
            val keep = JSONArray(); val out = mutableListOf<JSONObject>()
            for (i in 0 until stout.length()) {
                val x = stout.optJSONObject(i) ?: continue
                // An entry for this peer without an env is neither kept nor sent, so it is
                // dropped.
                if (x.optString("to") in kinIds) { if (x.optJSONObject("env") != null) out += x }
                else keep.put(x)
            }
            b.put("stout", keep); out
        }
        for (x in mine) {
            val e = x.optJSONObject("env") ?: continue
            // Owe it again when sending fails.
            if (!transmit(ep, e) { owe(s, x) }) owe(s, x)
        }
        askMedia(ep)
    }

}
