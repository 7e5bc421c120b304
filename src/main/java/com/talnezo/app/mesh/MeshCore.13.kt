package com.talnezo.app.mesh

import android.content.Context
import com.talnezo.app.pages.PageCore
import org.json.JSONArray
import org.json.JSONObject

// ml, connected, toDevices, spray, card, gotItem, stTo, send, mineItem, boosted
// and tellState are declared in the other parts of this object.
object MeshCore {

    /**
     * Both the envelope id and the body id must be exactly 22 characters from this set.
     */
    private val ID = Regex("^[A-Za-z0-9_-]{22}$")

    // ── BOOST ────────────────────────────────────────────────────
    //
    // A boost is signed once, stored in `mine` for its single recipient
    // and handed to the mesh; unless the envelope already has an exp,
    // it is held for 7 days.

    fun boost(a: Context, env: JSONObject, meta: JSONObject, media: ByteArray?): JSONObject {
        val s = MeshStore.get(a)
        val now = System.currentTimeMillis()
        val pid = env.optString("id")
        val body = env.optJSONObject("body")
        val isAnswer = env.optString("t") == "st" && env.optString("st") == "reply"
        val gid = body?.optString("id") ?: ""
        // A page needs a body id equal to its envelope id and a kind of text, voice or photo. An
        // answer (t "st", st "reply") has its own body id and kind "reply".
        if (body == null || !ID.matches(pid) || !ID.matches(gid)
            || (env.optString("t") != "page" && !isAnswer)
            || (!isAnswer && gid != pid)
            || (if (isAnswer) body.optString("kind") != "reply"
                else body.optString("kind") !in listOf("text", "voice", "photo"))) {
            return JSONObject().put("error", "bad")
        }
        // A present exp is kept; otherwise 7 days.
        if (!env.has("exp")) env.put("exp", now + 604_800_000L)
        // exp and fwd are put in before signOwn, so the signed envelope already carries them.
        env.put("fwd", 1)
        signOwn(a, env, "boost")
        val raw = env.toString()
        // This is measured on the UTF-8 bytes of the signed envelope. The caller's env has already
        // been changed by then, even when this returns an error.
        if (raw.toByteArray(Charsets.UTF_8).size > 32768) {
            return JSONObject().put("error", "too_long")
        }
        // Exactly one non-empty recipient is accepted.
        val recips = meta.optJSONArray("recips") ?: JSONArray()
        val rec = JSONObject()
        for (i in 0 until recips.length()) {
            // Empty or missing entries are skipped. Repeated ids collapse into one key, so ["x",
            // "x"] counts as one recipient.
            recips.optString(i)?.takeIf { it.isNotEmpty() }?.let { rec.put(it, JSONObject()) }
        }
        if (rec.length() != 1) return JSONObject().put("error", "bad")

        // Stored only once: an existing copy in `mine` is left as it is.
        if (mineItem(s, gid) == null) {
            // For an answer, the mine entry and one stout entry per recipient are written in the
            // same edit.
            s.edit { d ->
                s.arr(d, "mine").put(JSONObject()
                    .put("id", gid).put("env", env).put("body", body)
                    .put("kind", if (isAnswer) "reply" else body.optString("kind"))
                    .put("path", if (isAnswer) "/$pid/answer" else "")
                    .put("conv", meta.optString("conv", "")).put("at", now)
                    .put("urgent", body.optBoolean("urgent", false))
                    .put("recips", rec).put("st", isAnswer)
                    .put("labels", meta.optJSONObject("labels") ?: JSONObject())
                    .put("label", meta.optString("label", ""))
                    .put("boost", true)
                    .apply { if (isAnswer) put("reply_to", pid) })
                if (isAnswer) rec.keys().forEach { to ->
                    s.arr(d, "stout").put(JSONObject().put("to", to).put("env", env))
                }
            }
            // Media is stored only with the first copy, and only when it splits into at least one
            // part.
            if (media != null && MeshMedia.has(body) && MeshMedia.partsOf(media.size) > 0) {
                s.putMedia(gid, media)
            }
        }
        // A repeated boost of an already stored id still updates this and sends again.
        s.setBoostAt(now)
        var sent = 0
        // sent counts only direct device deliveries. A recipient that isn't connected, or whose
        // delivery fails, gets the envelope sprayed to the mesh.
        rec.keys().forEach { to ->
            if (connected(to) == null || !toDevices(s, gid, to, env)) spray(env, null, null)
            else sent++
        }
        tellState(a)
        return JSONObject().put("ok", true).put("sent", sent).put("id", gid)
    }

    // Signs an own envelope. If our card belongs to the same account as
    // env.from, the card and its signature are put in first.
    private fun signOwn(a: Context, env: org.json.JSONObject, why: String) {
        val own = card(a)
        // The card replaces env.from only when both carry the same non-empty account.
        val from = (own?.optJSONObject("card"))?.takeIf {
            it.optString("account").isNotEmpty() &&
                it.optString("account") == env.optJSONObject("from")?.optString("account")
        }
        if (own != null && from != null) {
            env.put("from", from).put("sig", own.optString("sig"))
        }
        MeshSign.sign(env)
        // The card's sign_key doesn't verify this signature: log it.
        val wire = env.optJSONObject("from")?.optString("sign_key").orEmpty()
        // A mismatch is only logged: the envelope keeps its signature and goes out anyway.
        if (wire.isNotEmpty() && !MeshSign.verify(env, wire))
            ml("my $why ${env.optString("id").take(6)}: its card says key ${wire.take(10)}," +
               " this install ${MeshSign.pub().orEmpty().take(10)}: others will drop it")
    }

    // Signs stored envelopes in `mine` and `stout` that are from one of my
    // ids, carry a sign_key and have no esig yet.
    private fun signStored(a: Context) {
        val s = MeshStore.get(a)
        val mine = s.myIds()
        // signOwn changes the stored envelopes in place inside the edit, so the new fields are
        // kept. n counts the envelopes handed to signOwn.
        val signed = s.edit { d ->
            var n = 0
            for (arrName in listOf("mine", "stout")) {
                val arr = d.optJSONArray(arrName) ?: continue
                for (i in 0 until arr.length()) {
                    val env = arr.optJSONObject(i)?.optJSONObject("env") ?: continue
                    val fr = env.optJSONObject("from") ?: continue
                    if (env.optString("esig").isNotEmpty()) continue
                    if (fr.optString("sign_key").isEmpty()) continue // no account key
                    // The account is the identity; gid is used only when the account is empty.
                    val ident = fr.optString("account").ifEmpty { fr.optString("gid") }
                    if (ident in mine) { signOwn(a, env, "stored"); n++ }
                }
            }
            n
        }
        if (signed > 0) ml("signed $signed of my stored pages that went unsigned (manual route)")
    }

    // ── BOOST STATE ──────────────────────────────────────────────

    fun boostDone(a: Context, id: String) {
        val s = MeshStore.get(a)
        // Only a known boost is changed. Every mine entry with this id gets srv.
        if (!boosted(s, id)) return
        s.edit { d ->
            d.optJSONArray("mine")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                    .filter { it.optString("id") == id }.forEach { it.put("srv", true) }
            }
        }
        // Confirmed by the server: the stored media goes.
        s.dropMedia(id)
        MeshService.soon(a)
    }

    // Posts the recipients' delivered/seen/answered times to base/<id>/nearby
    // when they changed. Returns true once the boost is done with.
    private fun boostUp(a: Context, base: String, x: JSONObject, s: MeshStore): Boolean {
        val id = x.optString("id")
        val rec = x.optJSONObject("recips") ?: return true
        val arr = JSONArray()
        for (acct in rec.keys()) {
            val ack = rec.optJSONObject(acct)
            if (ack == null || !ack.has("delivered_at")) continue
            arr.put(JSONObject()
                .put("account", acct).put("delivered_at", ack.optLong("delivered_at"))
                .put("seen_at", if (ack.has("seen_at")) ack.optLong("seen_at") else JSONObject.NULL)
                .put("answered_at", if (ack.has("answered_at")) ack.optLong("answered_at") else JSONObject.NULL))
        }
        // Done after a day, or earlier once every recipient answered.
        val age = System.currentTimeMillis() - x.optLong("at", 0)
        // 24 h is 86,400,000 ms. An entry without at counts from 0, so it is complete at once.
        // With no recipients, all() is true.
        val complete = age > 24L * 3600 * 1000 || rec.keys().asSequence()
            .all { acct -> rec.optJSONObject(acct)?.has("answered_at") == true }
        // Only post when the state changed since the last post.
        if (arr.length() == 0 || arr.toString() == x.optString("posted", "")) return complete
        val resp = PageCore.http(a, "POST", base + "/" + id + "/nearby",
            JSONObject().put("nearby", arr).toString(), 8000)
        if (resp.status in 200..299) {
            s.edit { d ->
                d.optJSONArray("mine")?.let { mineArr ->
                    (0 until mineArr.length()).mapNotNull { mineArr.optJSONObject(it) }
                        .filter { it.optString("id") == id }.forEach { it.put("posted", arr.toString()) }
                }
            }
            return complete
        }
        // Any other failure returns false, so the boost is tried again later.
        return resp.status == 404 // the server doesn't know it
    }

    fun seen(a: Context, id: String) {
        val s = MeshStore.get(a)
        val got = gotItem(s, id) ?: return
        // The seen state goes out only the first time.
        if (got.has("seen_at")) return
        s.edit { d -> d.optJSONArray("got")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .filter { it.optString("id") == id }.forEach { it.put("seen_at", System.currentTimeMillis()) } } }
        MeshCard.Peer.fromJson(got.optJSONObject("from"))?.let { stTo(a, it.id, id, "seen") }
    }

    // Sends a "gotit" state to the sender of a received page.
    fun gotIt(a: Context, id: String): Boolean {
        // Not in `got`: false.
        val got = gotItem(MeshStore.get(a), id) ?: return false
        // Once answered, no gotit is sent, and true is still returned.
        if (got.has("answered_at")) return true // already answered
        val from = MeshCard.Peer.fromJson(got.optJSONObject("from")) ?: return true
        val tag = card(a) ?: return true // no own card: nothing sent
        val env = JSONObject().put("t", "st").put("id", id)
            .put("from", tag.optJSONObject("card")).put("sig", tag.optString("sig"))
            .put("to", JSONArray().put(MeshCard.tag(from.id, id)))
            .put("hops", 0).put("fwd", 1)
            .put("exp", System.currentTimeMillis() + 604_800_000L)
            .put("st", "gotit").put("at", System.currentTimeMillis())
        send(a, env, JSONObject().put("conv", got.optString("conv"))
            .put("path", "/$id/answer").put("recips", JSONArray().put(from.id)))
        return true
    }

    // Stores an allow choice; when offline and not for a guest, it is also
    // sent as state on the latest page received from that account.
    fun allowChoice(a: Context, account: String, email: String, state: String) {
        val s = MeshStore.get(a)
        s.edit { d -> d.optJSONArray("mine")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .filter { it.optJSONObject("from")?.optString("id") == account }
                .forEach { it.put("st", state) } } }
        // The mine entries are updated in every case. Only the state send depends on being offline
        // and not a guest.
        if (MeshService.online(a) || email.startsWith("guest:")) return
        // The latest page is the one with the largest at.
        val got = s.read { d -> d.optJSONArray("got")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .filter { it.optJSONObject("from")?.optString("id") == account }
                .maxByOrNull { it.optLong("at") } } } ?: return
        stTo(a, account, got.optString("id"), "allow", stFollowed = state)
    }
}
