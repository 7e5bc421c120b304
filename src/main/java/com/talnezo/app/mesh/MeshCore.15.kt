package com.talnezo.app.mesh

import android.content.Context
import com.talnezo.app.pages.PageKey
import com.talnezo.app.pages.PagePlan
import com.talnezo.app.pages.PageSeal
import com.google.android.gms.nearby.connection.ConnectionsClient
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object MeshCore {

    @Volatile private var app: Context? = null
    @Volatile private var client: ConnectionsClient? = null
    @Volatile private var lastGuestAsk = 0L
    @Volatile private var station = false
    private val eps = ConcurrentHashMap<String, Ep>()
    private val work: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile private var viaName = ""
    private val found = ConcurrentHashMap<String, String>()
    private val cool = ConcurrentHashMap<String, Long>()
    private val rstat = ConcurrentHashMap<String, Rs>()

    /**
     * Groups range stats by peer key into one entry per peer, with its links keyed by link kind.
     * "heard" is the time since the newest receive, or -1 if nothing was ever received. For
     * example, rx 1000 and now 4000 give 3000.
     */
    private fun rangeJson(now: Long, live: Set<String>): JSONObject {
        val peers = JSONArray()
        for ((id, links) in rstat.values.groupBy { it.key }) {
            val lj = JSONObject()
            var name = ""; var model = ""; var heard = 0L
            for (rs in links) {
                // A link counts as live only when "id|link" is in the set built from connected
                // endpoints.
                lj.put(rs.link, linkJson(rs, "$id|${rs.link}" in live, now))
                heard = max(heard, rs.rx)
                // The last non-empty name or model among a peer's links wins.
                if (rs.name.isNotEmpty()) name = rs.name
                if (rs.model.isNotEmpty()) model = rs.model
            }
            peers.put(JSONObject().put("id", id).put("name", name).put("model", model)
                .put("heard", if (heard > 0) now - heard else -1L).put("links", lj))
        }
        return JSONObject().put("peers", peers)
    }

    // Log one range line per peer heard at this distance; returns how many peers.
    fun rangeMark(a: Context, meters: Int): Int {
        val now = System.currentTimeMillis()
        val peers = rangeJson(now, eps.values.filter { it.connected }.map(::rkey).toSet())
            .optJSONArray("peers") ?: JSONArray()
        val st = MeshStore.get(a)
        for (i in 0 until peers.length()) {
            val p = peers.optJSONObject(i) ?: continue
            val links = p.optJSONObject("links") ?: JSONObject()
            fun leg(key: String, lab: String): String {
                val obj = links.optJSONObject(key)
                if (obj != null) return "${lab} ${obj.optInt("ok")}/${obj.optInt("sent")}"
                return "${lab} none"
            }
            // For example "bt 3/5 · aware none" means bt had 3 of 5 ok and no aware link was seen.
            val outcome = leg("bt","bt")+ " · " + leg("aware","aware")
            st.log("range: ${meters} m · ${outcome} · ${model()} -> ${p.optString("model").ifEmpty{"phone"}}")
        }
        // With no peers, the distance is still logged once, and the method returns 0.
        if (peers.length() == 0) st.log("range: ${meters} m · no phone nearby · ${model()}")
        return peers.length()
    }
    // Control characters become spaces, whitespace runs collapse, and the
    // name is capped at 40 code points.
    fun cleanName(s: String): String {
        var t = s.replace(Regex("[\\u0000-\\u001f\\u007f-\\u009f]"), " ")
            .replace(Regex("\\s+"), " ").trim()
        if (t.codePointCount(0, t.length) > 40)
            // offsetByCodePoints keeps a surrogate pair whole, so the cut never splits a
            // character.
            t = t.substring(0, t.offsetByCodePoints(0, 40))
        return t
    }

    // A page heard over the air names where it came from.
    private fun viaOf(env: JSONObject): String = cleanName(env.optString("via", ""))

    // A name cut less than a minute ago is not called again yet.
    private fun cooling(name: String): Boolean =
        System.currentTimeMillis() - (cool[name] ?: 0L) < 60_000L

    private fun stationTick() {
        if (client == null) return
        val now = System.currentTimeMillis()
        // Idle links are cut and their names cool down.
        for (ep in eps.values) if (ep.connected && MeshAwareLink.idleCut(
            ep.link == "aware", MeshAware.discovered(ep.name),
            now - ep.io, 20_000L)) {
            // Cooling starts at the cut, so the calling loop below skips this name for a minute.
            cut(ep, "idle"); cool[ep.name] = now
        }
        // Entries older than ten minutes are dropped. Cooling only looks back one minute, so
        // nothing it needs is lost.
        cool.entries.removeAll { now - it.value > 600_000 }
        // Call out to found phones that are neither linked, cooling nor asked just now
        for ((eid, nm) in found) {
            val ep = eps[eid]
            if (ep?.connected == true) continue
            if (cooling(nm)) continue
            // An endpoint asked within the last 15 seconds is left alone.
            if (ep != null && now - ep.asked < 15_000) continue
            // Skip a phone already linked over bt.
            if (eps.values.any { it.connected && it.name == nm && it.link == "bt" }) continue
            ask(eid, nm)
        }
        app?.let { tellState(it) }
    }

    // Count one more passed page today; a new day starts over at zero.
    private fun passed(a: Context) {
        val day = LocalDate.now().toString()
        MeshStore.get(a).stationEdit {
            // The day is reset before the increment, so the first pass of a new day stores 1.
            if (it.optString("day") != day) { it.put("day", day); it.put("passed", 0) }
            it.put("passed", it.optInt("passed") + 1)
        }
    }
    fun passedToday(a: Context): Int = MeshStore.get(a).station().let {
        // A count stored on another day reads as 0 without being rewritten.
        if (it != null && it.optString("day") == LocalDate.now().toString()) it.optInt("passed") else 0 }

    // Distinct phones linked right now.
    fun linked(): Int = eps.values.filter { it.connected }.map { it.name }.toSet().size

    // Relay rows this phone may upload.
    fun uploadable(a: Context, now: Long): List<JSONObject> {
        val me = MeshStore.get(a).myId()
        return MeshRelay.all(a, now).filter { row ->
            val env = row.optJSONObject("env") ?: return@filter false
            !MeshChirp.refused(env.optString("t"), "upload") && MeshPass.uploadable(env, me, false)
        }
    }

    // Take the takedowns down and forward them. Returns how many went out.
    fun takeDown(a: Context, list: List<JSONObject>): Int {
        val store = MeshStore.get(a)
        val now = System.currentTimeMillis()
        var taken = 0
        for (o in list) {
            val t = o.optString("t")
            if (MeshChirp.refused(t, "takeDown")) continue
            if (!MeshPass.takeable(o, now)) continue
            val exp = expOf(o, now)
            // Expired envelopes are not relayed.
            if (exp < now) continue
            val short = shortOf(o) ?: continue
            if (store.seen("r:$short")) continue
            // It is marked seen before relaying, so a repeat later in this list or in a later call
            // is skipped.
            store.markSeen("r:$short")
            // A page without a via gets this door's name.
            val fwd = JSONObject(o.toString())
            if (fwd.optString("t") == "page" && !fwd.has("via") && viaName.isNotEmpty()) {
                fwd.put("via", viaName)
            }
            val author = fwd.optJSONObject("from")?.optString("account") ?: ""
            MeshRelay.put(a, short, fwd, exp, author, null, now)
            work.execute { spray(fwd, short, null) }
            taken++
        }
        // The kinds count the whole list, including skipped entries.
        val kinds = list.groupingBy { it.optString("t") }.eachCount()
        ml("takeDown $taken of ${list.size} (${kinds.entries.joinToString(" "){"${it.key} ${it.value}"}})")
        return taken
    }

    // Put the sign key into a guest's card; a changed card is kept unsigned.
    private fun guestCardNow(s: MeshStore) {
        val set = s.card() ?: return
        val cur = set.optJSONObject("card") ?: return
        val want = MeshCard.guestCard(cur, MeshSign.pub(), true)
        if (want.toString() != cur.toString()) {
            // The signature is emptied because it no longer matches the changed card.
            s.edit { it.put("card", JSONObject().put("card", want).put("sig", "")) }
            ml("guest: card has its sign key now")
        }
    }

    // A guest asks the mesh to join, proving it with the guest key.
    private fun guestAsk(from: Ep?) {
        val a = app ?: return
        val s = MeshStore.get(a)
        // Only a guest phone that is not a station and holds no account yet asks.
        if (station || !s.guest() || s.gacct() != null) return
        val set = card(a) ?: return
        val cur = set.optJSONObject("card") ?: return
        val signKey = cur.optString("sign_key")
        if (signKey.isEmpty() || cur.optString("ed") != "pagerr") return
        // One ask per minute tops
        val now = System.currentTimeMillis()
        if (now - lastGuestAsk < 60_000) return
        // The time is stored before the key is loaded, so a failed load still waits the full
        // minute.
        lastGuestAsk = now
        // Any failure reading the guest key counts as no key.
        val gk = try { PageKey.loadGuest(a)?.let { PageSeal.b64u(JSONObject(it).optString("d")) } } catch (e: Exception) { null }
            ?: run {
                ml("guest: no guest key here")
                return
            }
        val wish = NearbyPlan.guestUp(cur, PagePlan.newId(), now,
            MeshSign.guestProof(gk, "BCpdT1hHrFbN9qKRmdWrA7C10Xr+/IKnBGyYvFoOkm+rCxtY9lFw/LB8gjiPLq/Ko+x9qdcg/nLUsbdBsWC9aR5=", cur.optString("gid"), cur.optString("key_id"), signKey, now))
        MeshSign.sign(wish)
        val lid = shortOf(wish) ?: return
        // Our own ask is not taken in again.
        s.markSeen("r:$lid")
        // The ask stays in the relay for a day (86,400,000 ms).
        MeshRelay.put(a, lid, wish, now + 86_400_000L, s.myId(), null, now)
        // With no asking endpoint, or when sending to it fails, the ask is sprayed to everyone
        // instead.
        if (!(from?.let { transmit(it, wish) } ?: false)) work.execute { spray(wish, lid, null) }
        MeshGateway.upSoon(a)
        ml("guest: asked to join through ${from?.let { MeshAsk.base(it.name).take(8) }?:"the phones nearby"}")
    }

    // A gateway answered this guest's ask: keep the account it gave.
    private fun onGuestBack(a: Context, o: JSONObject) {
        val s = MeshStore.get(a)
        val body = o.optJSONObject("body")
        val now = System.currentTimeMillis()
        // A non-guest passes an empty id here.
        val acct = NearbyPlan.guestBack(body, if (s.guest()) s.myId() else "", now) ?: run { ml("guest: an answer that is not mine"); return }
        // The same answer again changes nothing.
        if (s.gacct()?.optString("code") == acct.optString("code")) return
        s.edit { it.put("gacct", acct) }
        // Learn the account as an alias of the guest id.
        acct.optString("account").takeIf { it.isNotEmpty() }?.let { aid ->
            s.learnAlias(aid, acct.optString("gid"))
        }
        // Drop this phone's own guest asks from the relay.
        for (w in MeshRelay.all(a, now)) {
            val e = w.optJSONObject("env") ?: continue
            if (e.optString("st") == "guestup"
                && e.optJSONObject("from")?.optString("gid") == s.myId()) MeshRelay.remove(a, w.optString("r"))
        }
        ml("guest: joined through a gateway (link ${acct.optString("code")})")
        s.log("mesh: your link is ready")
        guestName(a)
        emit("meshGuest", JSONObject(acct.toString()))
        tellState(a)
    }

    // Handle an envelope addressed to this phone; true when it was taken.
    private fun selfIn(a: Context, o: JSONObject, now: Long): Boolean {
        val me = MeshStore.get(a).myId()
        // An empty own id means nothing is taken as addressed here.
        if (me.isEmpty() || !forMe(MeshStore.get(a), me, o.optString("id"), o)) return false
        when (o.optString("t")) {
            "guestup" -> onGuestBack(a, o)
            "page" -> { val p = MeshCard.check(o.optJSONObject("from"), o.optString("sig", ""), now) ?: return false; onPage(a, o, p) }
            "st" -> { val p = MeshCard.check(o.optJSONObject("from"), o.optString("sig", ""), now) ?: return false; onSt(a, o, p) }
            else -> return false
        }
        return true
    }

    fun guestName(a: Context) {
        MeshStore.get(a)
    }
}
