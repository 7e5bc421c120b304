package com.talnezo.app.mesh

import android.content.Context
import com.talnezo.app.pages.PageKey
import com.talnezo.app.pages.PagePlan
import com.google.android.gms.nearby.connection.ConnectionsClient
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// The MeshCore object: this part holds the code that spreads envelopes to connected
// endpoints, answers "have" lists, orders and sends queued pages, and handles signed
// cards and refusals. Members used here and declared elsewhere in the object:
//   private fun emit(ev: String, data: JSONObject)
//   private fun ml(m: String)
//   private fun transmit(ep: Ep, env: JSONObject, undo: (() -> Unit)? = null): Boolean
//   private fun shortOf(o: JSONObject): String?
//   private fun expOf(o: JSONObject, now: Long): Long
//   private fun tags(o: JSONObject): Set<String>
//   private fun card(a: Context): JSONObject?
//   fun tellState(a: Context)
//   private class Ep
internal object MeshCore {
    private val endpoints = ConcurrentHashMap<String, Ep>()

    private val work: ExecutorService = Executors.newSingleThreadExecutor()

    @Volatile
    private var client: ConnectionsClient? = null

    @Volatile
    private var app: Context? = null

    @Volatile
    private var station = false

    @Volatile
    private var lastCardAsk = 0L

    // Assigned in the object's init block.
    private val later: ScheduledExecutorService

    private val reoffers: ConcurrentHashMap.KeySetView<String, Boolean>

    private val passes: MeshFastLink.Passes

    /**
     * Sends to each connected endpoint except the one it came from. With an id, endpoints the
     * relay item already lists are skipped, a success is recorded, and the undo callback clears
     * that record if the send later fails. Only forwarded envelopes (except set) are written to
     * the pass log.
     */
    private fun spray(env: JSONObject, id: String?, except: Ep?) {
        val a = app ?: return
        val local = id?.let { mid -> MeshRelay.all(a, System.currentTimeMillis()).find { it.optString("r") == mid } }
        endpoints.values.forEach { ep ->
            if (ep.connected && ep !== except && (local == null || !MeshRelay.has(local, ep.name)) &&
                transmit(ep, env, if (id != null) { { MeshRelay.unsent(a, id, ep.name) } } else null)
            ) {
                if (id != null) MeshRelay.sent(a, id, ep.name)
                if (except != null) passLog(env, except.name, ep)
            }
        }
    }

    private fun myOwn(s: MeshStore): List<JSONObject> = s.read { j ->
        fun arr(k: String) = j.optJSONArray(k)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()
        // Keeps non-srv pages with at least one recipient lacking delivered_at. Entries with no
        // recips are left out. Every stout envelope is kept.
        arr("mine").filter { o
            -> !o.optBoolean("srv", false) &&
            o.optJSONObject("recips")?.keys()?.asSequence()
                ?.any { k -> o.optJSONObject("recips")?.optJSONObject(k)?.has("delivered_at") != true } == true
        }
            .mapNotNull { it.optJSONObject("env") } + arr("stout").mapNotNull { it.optJSONObject("env") }
    }

    private fun have(ep: Ep, again: Boolean = false) {
        val a = app ?: return
        val now = System.currentTimeMillis()
        val ids = JSONArray()
        MeshRelay.all(a, now).forEach { ids.put(it.optString("r")) }
        if (!station) {
            myOwn(MeshStore.get(a)).forEach { env ->
                if (expOf(env, now) >= now) {
                    shortOf(env)?.let { ids.put(it) }
                }
            }
        }
        transmit(
            ep,
            JSONObject().put("t", "have").put("ids", ids).also
                { if (again) it.put("again", 1) })
    }

    private fun reoffer(ep: Ep) {
        // Allows at most one pending re-offer per endpoint id. Further calls within the 3 seconds
        // do nothing.
        if (!reoffers.add(ep.id)) return
        later.schedule({
            reoffers.remove(ep.id)
            // Re-checks after the delay. The endpoint must still be the same Ep instance under
            // that id and still connected, so an endpoint that reconnected in the meantime gets no
            // stale offer.
            if (client != null && endpoints[ep.id] === ep && ep.connected) {
                ml("have again " + MeshAsk.base(ep.name).take(8) + " (a send did not arrive)")
                work.execute { have(ep, again = true) }
            }
        }, 3, TimeUnit.SECONDS)
    }

    private fun passLog(env: JSONObject, came: String, to: Ep) {
        val msg = passes.add(
            env.optString("t"), env.optString("id").ifEmpty { env.optString("q") },
            MeshAsk.base(came).ifEmpty { "?" }, MeshAsk.base(to.name), if (to.link == "aware") "aware" else to.medium
        )
        ml(msg)
    }

    private fun urgentFirst(l: List<JSONObject>, me: String): List<JSONObject> {
        // If two items share an "r" key, the later one wins. Ordered keys with no matching item
        // are dropped.
        val by = LinkedHashMap<String, JSONObject>(l.size * 2)
        for (i in l) {
            by[i.optString("r")] = i
        }
        return MeshQueue.sendOrder(l.map { MeshQueue.of(it, me) }).mapNotNull { by[it.key] }
    }

    private fun onHave(a: Context, ep: Ep, o: JSONObject, now: Long) {
        val peers = o.optJSONArray("ids")?.let { n -> List(n.length()) { n.optString(it) }.toSet() } ?: emptySet()
        // The reply carries no "again" flag, so two peers cannot keep asking each other forever.
        if (o.optInt("again", 0) == 1) have(ep)
        // A station uses an empty id, so any item with a non-empty "from" is logged as a pass.
        val me = if (station) "" else MeshStore.get(a).myId()
        urgentFirst(MeshRelay.all(a, now), me).forEach { item ->
            val id = item.optString("r")
            // The peer already holds this item, so it is marked as sent without sending it.
            if (peers.contains(id)) MeshRelay.sent(a, id, ep.name)
            else if (!MeshRelay.has(item, ep.name)) item.optJSONObject("env")?.let { env ->
                if (transmit(ep, env) { MeshRelay.unsent(a, id, ep.name) }) {
                    MeshRelay.sent(a, id, ep.name)
                    if (item.optString("from") != me) passLog(env, item.optString("came"), ep)
                }
            }
        }
        if (!station) {
            val peer = ep.peer?.id
            myOwn(MeshStore.get(a)).forEach { env ->
                if (expOf(env, now) >= now && shortOf(env) !in peers && (peer == null || MeshCard.tag(peer, env.optString("id")) !in tags(env))) transmit(
                    ep,
                    env
                )
            }
        }
    }

    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    private fun signOk(s: MeshStore, o: JSONObject, from: MeshCard.Peer): Boolean {
        val key = o.optJSONObject("from")?.optString("sign_key", "") ?: ""
        // An unsigned envelope is accepted only while its account has never been seen signing.
        // After one signed envelope from an account, its unsigned ones are dropped.
        if (key.isEmpty()) {
            val seen = s.read { j -> j.optJSONObject("signed")?.has(from.account) == true }
            if (seen) ml("dropped " + o.optString("t") + " " + o.optString("id").take(6) + ": not signed, and " + from.account.take(6) + " signs")
            return !seen
        }
        if (!MeshSign.verify(o, key)) {
            ml("dropped " + o.optString("t") + " " + o.optString("id").take(6) + ": signature did not check out (card " + from.account.take(6) + " key " + key.take(10) + ")")
            return false
        }
        val learn = s.read { j -> j.optJSONObject("signed")?.has(from.account) != true }
        // Stores the time this account was first seen signing, and never again.
        if (learn) s.edit { j -> s.obj(j, "signed").put(from.account, System.currentTimeMillis()) }
        return true
    }

    private fun cardAsk(ep: Ep) {
        val a = app ?: return
        if (station || MeshService.online(a)) return
        val pack = card(a) ?: return
        val from = pack.optJSONObject("card") ?: return
        if (from.optBoolean("guest", false) || from.optString("account").isEmpty()) return
        val mine = MeshSign.pub() ?: return
        // The card already carries this device's signing key, so no new card is needed.
        if (from.optString("sign_key") == mine) return
        val key = PageKey.load(a) ?: run { ml("card: no account key here yet (unlock Leafnote once)"); return }
        if (key.account != from.optString("account") || key.kid != from.optString("key_id")) return
        val now = System.currentTimeMillis()
        // Since lastCardAsk is shared by all endpoints, one card request goes out per 60 seconds
        // in total.
        if (now - lastCardAsk < 60000) return
        lastCardAsk = now
        val id = PagePlan.newId()
        val env = JSONObject().put("t", "st").put("st", "card").put("id", id)
            .put("from", from).put("sig", pack.optString("sig"))
            .put("to", JSONArray()).put("hops", 0).put("fwd", 1)
            .put("exp", now + 86400000L).put("at", now)
            .put("key_id", key.kid).put("sign_key", mine)
            .put(
                "proof",
                MeshSign.cardProof(
                    key.d,
                    "BCpdY8zCdAhQ5qJQqrXgV8P17Fs+/FCiWNlNrFoEqw+wIyfO3cSf/GY7wjoYCx/Vk+w0qiik/gSQbdvEwPF8xF8=",
                    key.account, key.kid, mine, now
                )
            )
        val ok = transmit(ep, env)
        ml("card: asked Leafnote for a signed card through " + ep.name + if (ok) "" else " (not sent)")
    }

    @Throws(JSONException::class)
    private fun onCardBack(a: Context, o: JSONObject) {
        val body = o.optJSONObject("body") ?: return
        val card = body.optJSONObject("card") ?: return
        val sig = body.optString("sig", "")
        val s = MeshStore.get(a)
        val peer = MeshCard.check(card, sig, System.currentTimeMillis())
        // Accepts only a verified, non-guest card for this account that carries this device's
        // signing key.
        if (peer == null || peer.guest || peer.account != s.myId() || card.optString("sign_key") != MeshSign.pub()) {
            ml("card: one came back that is not mine")
            return
        }
        val had = s.card()?.optJSONObject("card")?.optString("sign_key")
        // The same key is already stored, so no event or state update is repeated.
        if (had == card.optString("sign_key")) return
        s.setCard(JSONObject().put("card", card).put("sig", sig))
        ml("card: signed card arrived through a relay")
        s.log("mesh: signed card arrived through a relay")
        emit("meshCard", JSONObject())
        tellState(a)
    }

    @Throws(JSONException::class)
    private fun onRefused(a: Context, o: JSONObject) {
        val s = MeshStore.get(a)
        val id = o.optString("id")
        val reason = o.optJSONObject("body")?.optString("reason", "") ?: ""
        if (reason.isEmpty()) return
        // The refusal is marked seen before the page is searched. A repeat refusal for the same id
        // is ignored even when no page matched.
        if (s.seen("x:" + id)) return
        s.markSeen("x:" + id)
        val touched = s.edit { j
            ->
            val own = j.optJSONArray("mine")
            var found = false
            // Every own entry with this id is marked, not only the first.
            if (own != null) for (i in 0 until own.length()) {
                val e = own.optJSONObject(i)
                if (e != null && e.optString("id") == id) {
                    e.put("refused", reason)
                    found = true
                }
            }
            found
        }
        ml("refused " + id.take(6) + ": " + reason + if (touched) "" else " (no such page here)")
        if (touched) {
            s.log("mesh: page " + id + " not delivered: " + reason)
            emit("meshStatus", JSONObject().put("id", id).put("st", "refused").put("reason", reason))
            tellState(a)
        }
    }
}
