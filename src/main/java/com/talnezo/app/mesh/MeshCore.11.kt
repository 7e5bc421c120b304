package com.talnezo.app.mesh

import android.content.Context
import com.talnezo.app.pages.PageCore
import com.talnezo.app.pages.PageIn
import com.talnezo.app.pages.PagePlan
import com.talnezo.app.pages.PagePrefs
import java.time.LocalTime
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object MeshCore {

    /**
     * Ids must be exactly 22 characters of letters, digits, '_' or '-'; anything else is refused
     * as a page or status id.
     */
    private val ID = Regex("^[A-Za-z0-9_-]{22}$")
    /**
     * Read from several threads at once, so it is a concurrent map.
     */
    private val eps = ConcurrentHashMap<String, Ep>()

    /**
     * Stores one incoming page (or a reply) once, answers with receipts, and shows or holds it
     * according to the sender's allow state.
     */
    private fun receive(
        a: Context,
        from: MeshCard.Peer,
        id: String,
        body: JSONObject,
        env: JSONObject,
        replyTo: String?
    ) {
        val s = MeshStore.get(a)
        val now = System.currentTimeMillis()
        val key = "p:$id"
        // a page its sender has deleted is refused before it can surface
        if (s.seen("d:$id")) {
            s.markSeen(key)
            ml("receive ${id.take(6)}: deleted by its sender already")
            return
        }
        // A repeat copy is not stored again, but receipts are resent because the first ones may
        // not have arrived.
        if (s.seen(key)) {
            // already held: the sender still gets its receipts again
            gotItem(s, id)?.let {
                stTo(a, from.id, id, "delivered", far = it.optInt("hops", 0), via = it.optString("via", ""))
                if (it.has("seen_at")) stTo(a, from.id, id, "seen")
            }
            return
        }
        // Marked before any further work, so a second copy arriving meanwhile takes the receipts
        // branch above.
        s.markSeen(key)

        // what this page may do, decided once: a guest's state comes from the stored allow list
        val allow =
            if (!from.guest) s.allowOf(from.account)
            else NearbyPlan.guestState(from.id, s.read { o ->
                val list = o.optJSONArray("allow") ?: return@read emptyList<Pair<String, String>>()
                (0 until list.length()).mapNotNull { list.optJSONObject(it) }
                    .map { it.optString("account") to it.optString("state", "") }
            })
        // The sender's ask is answered only for these three states; an empty or other state sends
        // nothing back.
        if (env.optBoolean("ask", false) && allow in setOf("allowed", "never_urgent", "blocked")) {
            stTo(a, from.id, id, "allow", state = allow)
        }
        // blocked pages go no further
        if (allow == "blocked") return

        // a guest store with no state for this sender: did one of my own pages go to them?
        val reachedNow = allow.isEmpty() && s.guest() &&
            s.read {
                val mine = it.optJSONArray("mine") ?: return@read false
                (0 until mine.length()).any { i ->
                    mine.optJSONObject(i)?.optJSONObject("recips")?.has(from.id) == true
                }
            }
        val held = NearbyPlan.heldFor(allow, reachedNow)
        val label = labelOf(s, from)
        val conv = convWith(s, from)
        // Only a direct page from an allowed sender is shown as urgent; the stored entry below
        // keeps the sender's flag as sent.
        val urgent = replyTo == null && body.optBoolean("urgent", false) && allow == "allowed"

        val entry = JSONObject()
            .put("id", id)
            .put("env", env)
            .put("from", from.toJson().put("met", s.met(from.id)))
            .put("label", label)
            .put("conv", conv)
            .put("at", now)
            // sender's stamp; pages without one fall back to now
            .put("sent_at", env.optLong("sent_at", now))
            .put("held", held)
            .put("urgent", body.optBoolean("urgent", false))
            .put("body", body)
            .put("hops", env.optInt("hops", 0))
        if (replyTo != null) entry.put("reply_to", replyTo)
        // a reply never groups
        val groupConv =
            if (replyTo == null) NearbyPlan.groupConv(body.optBoolean("group", false), body.optString("conv", ""))
            else ""
        if (groupConv.isNotEmpty()) {
            entry.put("group", true).put("group_conv", groupConv)
            ml("mesh: group page ${id.take(6)}")
        }
        val via = viaOf(env)
        if (via.isNotEmpty()) entry.put("via", via)
        // Stored before the receipt goes out, so a later duplicate finds it through gotItem and
        // can resend receipts.
        s.edit { o -> s.arr(o, "got").put(entry) }
        ml(
            "receive ${replyTo?.let { "reply" } ?: body.optString("kind")} ${id.take(6)} " +
                    "from ${from.id.take(6)}${if (held) " held" else ""}"
        )
        stTo(a, from.id, id, "delivered", far = env.optInt("hops", 0), via = via)
        upOwn(a, env)
        if (!NearbyPlan.groupPassOn(false, body.optBoolean("group", false), tags(env).size)) done(a, env)
        // unknown kinds fall back to text
        val kind = replyTo?.let { "reply" }
            ?: body.optString("kind").takeIf { it in MeshMedia.KINDS } ?: "text"
        // Clip length is clamped to one minute, e.g. 90000 becomes 60000 and -5 becomes 0.
        val voiceMs = body.optInt("voice_ms", 0).coerceIn(0, 60_000)
        val item = PageIn(
            id, conv, label, kind,
            urgent,
            voiceMs, from.account, 0, from.name,
            body.optString("sealed_meta", ""),
            myWrapped(a, body),
        )
        if (held) {
            PageCore.meshAsk(a, label, from.name)
        } else {
            // Missing or unreadable prefs give null, and the page is still shown.
            val look: PagePrefs? = try {
                PagePlan.parsePrefs(JSONObject(PageCore.prefsJson(a) ?: "{}"))
            } catch (_: Exception) {
                null
            }
            // Minutes since midnight, e.g. 14:05 gives 845.
            val now2 = LocalTime.now()
            PageCore.meshShow(
                a, item, PagePlan.show(
                    urgent,
                    allow == "allowed",
                    look,
                    now2.hour * 60 + now2.minute,
                    PageCore.muted(a, if (groupConv.isEmpty()) conv else groupConv)
                )
            )
        }
        emit("meshPage", entry)
    }

    /**
     * Handles a status envelope about a page: receipts, replies and deletions.
     */
    private fun onSt(a: Context, env: JSONObject, from: MeshCard.Peer) {
        val s = MeshStore.get(a)
        val id = env.optString("id")
        val st = env.optString("st")
        if (!ID.matches(id) || !forMe(s, s.myId(), id, env)) {
            ml("st: not for me")
            return
        }
        if (st !in setOf("delivered", "seen", "gotit", "reply", "deleted")) {
            ml("st: unknown kind"); return
        }
        // deleted is its own act, not a status word
        if (st == "deleted") {
            onDeleted(a, id, from)
            return
        }
        // recorded as seen only once the receipt is upheld, further down
        val key = "s:$id|$st|${from.id}"
        if (s.seen(key)) {
            ml("st $st ${id.take(6)}: had it"); return
        }
        // a receipt stamped in the future is clamped to now
        val at = env.optLong("at", System.currentTimeMillis()).coerceAtMost(System.currentTimeMillis())
        // The "far" field wins; older envelopes carry only "hops".
        val far = env.optInt(if (!env.has("far")) "hops" else "far", 0)
        // Only a delivered receipt records the route it came by.
        if (!mark(s, id, from.id, st, at, far, if (st == "delivered") viaOf(env) else "")) {
            // no page of mine matched: the plan decides what happens to the receipt
            when (NearbyPlan.unmatchedSt(st, MeshService.online(a))) {
                "receive" -> {
                    val body = env.optJSONObject("body")
                    val rid = body?.optString("id") ?: ""
                    if (body == null || !ID.matches(rid) || body.optString("kind") != "reply") {
                        ml("st reply ${id.take(6)}: bad body"); return
                    }
                    ml("st reply ${id.take(6)}: to a page sent through the server, kept")
                    // receive dedups on the reply's own id, so a repeat of this status stores
                    // nothing twice.
                    receive(a, from, rid, body, env, replyTo = id)
                }
                "up" -> {
                    // Marked only here, so an offline miss below can be matched again once the
                    // page is known.
                    s.markSeen(key)
                    ml("st $st ${id.take(6)}: to a page sent through the server, up")
                    upOwn(a, env)
                }
                else -> {
                    ml("st $st ${id.take(6)}: no page of mine here (offline)"); return
                }
            }
            emit("meshStatus", JSONObject().put("id", id).put("account", from.id).put("st", st).put("at", at))
            return
        }
        s.markSeen(key)
        ml("st $st ${id.take(6)}: marked")
        if (st != "reply") upOwn(a, env)
        // Any receipt beyond delivered settles the page's media.
        if (st != "delivered") settleMedia(s, id)
        if (boosted(s, id)) {
            if (MeshService.online(a)) upload(a)
            MeshService.soon(a)
        }
        // a reply receipt carries the reply itself
        if (st == "reply") {
            env.optJSONObject("body")?.let { body ->
                val rid = body.optString("id")
                if (ID.matches(rid) && body.optString("kind") == "reply") {
                    receive(a, from, rid, body, env, replyTo = id)
                }
            }
        }
        emit("meshStatus", JSONObject().put("id", id).put("account", from.id).put("st", st).put("at", at))
    }

    private fun onDeleted(a: Context, id: String, from: MeshCard.Peer) {
        val s = MeshStore.get(a)
        if (s.seen("d:$id")) {
            ml("st deleted ${id.take(6)}: had it")
            return
        }
        // A delete may arrive before its page; the d: mark below still makes receive refuse that
        // page later.
        val held = gotItem(s, id)
        // only the page's own sender may delete it
        if (held != null && held.optJSONObject("from")?.optString("id") != from.id) {
            ml("st deleted ${id.take(6)}: not its sender")
            return
        }
        s.markSeen("d:$id")
        if (held == null) {
            ml("st deleted ${id.take(6)}: before its page, kept")
            return
        }
        // keep the card, drop its words
        val gone = s.edit { o ->
            val got = o.optJSONArray("got") ?: return@edit null
            val entry = (0 until got.length()).mapNotNull { got.optJSONObject(it) }
                .firstOrNull { it.optString("id") == id } ?: return@edit null
            val kind = entry.optJSONObject("body")?.optString("kind") ?: "text"
            // Only id and kind survive, and the envelope's copy of the body is removed too.
            entry.put("deleted", true).put("body", JSONObject().put("id", id).put("kind", kind))
            entry.optJSONObject("env")?.remove("body")
            entry
        }
        s.dropMedia(id)
        // Group pages are handled under their group conversation, others under their own.
        val conv = gone?.optString("group_conv")?.ifEmpty { null } ?: gone?.optString("conv") ?: ""
        PageCore.onHandled(a, id, conv)
        ml("st deleted ${id.take(6)}: words and clip gone")
        if (gone != null) emit("meshPage", gone)
    }

    // records a receipt on one recipient of one of my pages; false when no such page or recipient is held
    private fun mark(s: MeshStore, id: String, who: String, st: String, at: Long, far: Int, via: String = ""): Boolean {
        // Set only on the first delivery for this recipient, so the log line is written once.
        var fresh = false
        val matched = s.edit { o ->
            val mine = o.optJSONArray("mine") ?: return@edit false
            val page = (0 until mine.length()).mapNotNull { mine.optJSONObject(it) }
                .firstOrNull { it.optString("id") == id } ?: return@edit false
            val r = page.optJSONObject("recips")?.optJSONObject(who) ?: return@edit false
            if (!r.has("delivered_at")) {
                r.put("delivered_at", at)
                fresh = true
            }
            // The first receipt sets "far"; later delivered receipts may only lower it, and it is
            // kept within 0..100, e.g. 150 becomes 100.
            if (!r.has("far") || (st == "delivered" && r.optInt("far", 0) > far)) {
                r.put("far", far.coerceIn(0, 100))
            }
            if (via.isNotEmpty() && !r.has("via")) r.put("via", via)
            // Any receipt other than delivered counts as seen.
            if (st != "delivered" && !r.has("seen_at")) r.put("seen_at", at)
            if ((st == "gotit" || st == "reply") && !r.has("answered_at")) r.put("answered_at", at)
            true
        }
        if (fresh) {
            s.log(if (boosted(s, id)) "mesh: reached nearby ${id.take(6)}" else "mesh: page $id delivered nearby")
        }
        return matched
    }

    // sends a signed status to one peer, or queues it and sprays it when the peer is not reachable
    private fun stTo(
        a: Context,
        toId: String,
        id: String,
        st: String,
        body: JSONObject? = null,
        far: Int = -1,
        via: String = "",
        state: String = ""
    ) {
        // Without my own card nothing is sent or queued.
        val me = card(a) ?: return
        val now = System.currentTimeMillis()
        val env = JSONObject()
            .put("t", "st")
            .put("id", id)
            .put("from", me.optJSONObject("card"))
            .put("sig", me.optString("sig"))
            .put("to", JSONArray().put(MeshCard.tag(toId, id)))
            .put("hops", 0)
            .put("fwd", 1)
            .put("exp", now + 604_800_000L)
            .put("st", st)
            .put("at", now)
        if (state.isNotEmpty()) env.put("state", state)
        if (far >= 0) env.put("far", far)
        if (via.isNotEmpty()) env.put("via", via)
        if (body != null) env.put("body", body)
        // Signed only once every field is in place.
        MeshSign.sign(env)
        val ep = connected(toId)
        if (ep != null && transmit(ep, env)) {
            ml("stTo $st ${id.take(6)}: sent")
            return
        }
        // Kept with its recipient so it can be sent again later, and also sprayed to any linked
        // peers now.
        MeshStore.get(a).edit { o ->
            MeshStore.get(a).arr(o, "stout").put(JSONObject().put("to", toId).put("env", env))
        }
        val linked = eps.values.count { it.connected }
        ml("stTo $st ${id.take(6)}: queued, peer ${if (ep == null) "not linked" else "send failed"}, $linked linked")
        spray(env, null, null)
    }
}
