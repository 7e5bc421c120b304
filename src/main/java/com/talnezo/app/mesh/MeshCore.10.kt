package com.talnezo.app.mesh

import android.content.Context
import com.talnezo.app.pages.PageKey
import com.talnezo.app.pages.WrappedKey
import kotlin.sequences.asSequence
import kotlin.sequences.firstOrNull
import org.json.JSONObject

object MeshCore {

    /**
     * A page id must be exactly 22 characters of letters, digits, "_" or "-"; anything else is
     * dropped before any store lookup.
     */
    private val ID = Regex("^[A-Za-z0-9_-]{22}$")

    // My pages still owed to one of these recipients: the first recipient entry found decides,
    // and a delivered page only stays if it can still go to one of its devices.
    private fun flushFilter(
        set: Set<String>, s: String, l: Long, o: JSONObject
    ): List<JSONObject> {
        // With no "mine" array, nothing is owed.
        val a = o.optJSONArray("mine") ?: org.json.JSONArray()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .filter { !it.optBoolean("st") && !it.optBoolean("srv") && !it.optBoolean("deleted") }
            .filter { w ->
                val j = w.optJSONObject("recips") ?: return@filter false
                // Only the first id in the set with an entry in recips is checked; entries for
                // later ids are ignored.
                val e = set.firstNotNullOfOrNull { id -> j.optJSONObject(id) } ?: return@filter false
                // A missing or null delivered_at means the page is still owed.
                if (e.isNull("delivered_at") || !e.has("delivered_at")) return@filter true
                // A delivered page stays only if toDevice accepts its devices at this age. The age
                // is l minus the page's at, and the window is 604_800_000 ms, which is 7 days.
                MeshFastLink.toDevice(
                    (w.optJSONArray("devs")?.let { aa -> (0 until aa.length()).map { i -> aa.optString(i) } }).orEmpty(),
                    s, l - w.optLong("at"), 604_800_000L)
            }.mapNotNull { it.optJSONObject("env") }
    }

    // Queue a page in "stout" unless one with the same envelope is already there.
    private fun owe(s: MeshStore, x: JSONObject) {
        s.edit {
            // The new array is attached inside the edit so that what is put into it is saved.
            val a = it.optJSONArray("stout") ?: org.json.JSONArray().also( { v -> it.put("stout", v) })
            // Envelopes are compared by their serialized text. If x has no env, it is skipped as
            // soon as any queued entry also lacks one.
            if ((0 until a.length()).none { i -> a.optJSONObject(i)?.optJSONObject("env")?.toString() == x.optJSONObject("env")?.toString() })
                a.put(x)
        }
    }

    // everyone tagged on a page
    private fun tags(o: JSONObject): Set<String> {
        val a = o.optJSONArray("to") ?: return emptySet()
        return (0 until a.length()).map { a.optString(it) }.toSet()
    }

    private fun card(a: Context): JSONObject? = MeshStore.get(a).card()

    // Is this page addressed to me or to one of my other ids.
    private fun forMe(s: MeshStore, me: String, id: String, o: JSONObject): Boolean {
        // With no id of my own, no page counts as mine.
        if (me.isEmpty()) return false
        val t = tags(o)
        // My main id is tried before the other ids from myIds.
        if (MeshCard.tag(me, id) in t) return true
        return s.myIds(me).any { MeshCard.tag(it, id) in t }
    }

    // A peer handed us a page. Open it only if one of its tags is ours and
    // its body is a text, voice or photo page with the same id.
    private fun onPage(a: Context, env: JSONObject, from: MeshCard.Peer) {
        val s = MeshStore.get(a)
        val id = env.optString("id")
        if (!id.matches(ID)) return
        if (!forMe(s, s.myId(), id, env)) return
        val body = env.optJSONObject("body") ?: return
        if (body.optString("id") != id) return                  // inner id differs from the envelope
        if (body.optString("kind") !in setOf("text", "voice", "photo")) return
        receive(a, from, id, body, env, null)
    }

    // The received page with this id, if any.
    private fun gotItem(s: MeshStore, id: String): JSONObject? = s.read { o ->
        (o.optJSONArray("got") ?: return@read null).run {
            (0 until length()).mapNotNull { optJSONObject(it) }
                .firstOrNull { it.optString("id") == id }
        }
    }

    private fun myWrapped(a: Context, body: JSONObject): WrappedKey? {
        // The stored page key's kid wins, and the card's key_id is only a fallback.
        val kid = PageKey.load(a)?.kid ?: card(a)?.optJSONObject("card")?.optString("key_id") ?: return null
        val keys = body.optJSONArray("keys") ?: return null
        val e = (0 until keys.length()).mapNotNull { keys.optJSONObject(it) }
            .firstOrNull { it.optString("key_id") == kid } ?: return null
        val w = e.optJSONObject("wrapped") ?: return null
        // The entry is rebuilt with my kid, and missing wrapped fields become empty strings.
        return WrappedKey.fromJson(JSONObject().put("key_id", kid)
            .put("epk", w.optString("epk"))
            .put("iv", w.optString("iv")).put("ct", w.optString("ct")))
    }

    // How a peer is shown: a guest by id, else my label for the account
    // or its @username
    private fun labelOf(s: MeshStore, p: MeshCard.Peer): String =
        if (p.guest) "guest:${p.id}"
        else s.labelOf(p.account, p)
            .ifEmpty { "@" + p.username }

    // My conversation with one peer: a guest by id, else derived from the account
    private fun convWith(s: MeshStore, p: MeshCard.Peer): String =
        if (p.guest) "guest:${p.id}" else MeshCard.convOf(s.convMe(), p.account)

    // Re-files pages whose stored conversation name is out of date.
    // Idempotent, safe to run often; with dump, logs every page's thread.
    private fun convFix(a: Context, dump: Boolean = true) {
        val s = MeshStore.get(a)
        val me = s.convMe()
        val mid = s.myId()
        // Without my id nothing is re-filed and nothing is dumped.
        if (mid.isEmpty()) return
        // got: pages from an account filed under my id's name move to my conversation name
        val g = if (me != mid && me.isNotEmpty()) s.edit { o ->
            var n = 0
            o.optJSONArray("got")?.let { it ->
                (0 until it.length()).forEach { i ->
                    val g = it.optJSONObject(i) ?: return@forEach
                    val af = g.optJSONObject("from")?.optString("account") ?: return@forEach
                    if (af.isNotEmpty() && g.optString("conv") == MeshCard.convOf(mid, af)) {
                        g.put("conv", MeshCard.convOf(me, af)); n++
                    }
                }
            }

            // mine: a group, a page with several recipients or a local one is
            // filed under my id's name, a page to a single recipient under my
            // conversation name
            o.optJSONArray("mine")?.let { it ->
                (0 until it.length()).forEach { i ->
                    val j = it.optJSONObject(i) ?: return@forEach
                    // The first key in recips names the other side used for the conversation name.
                    val ids = j.optJSONObject("recips")?.keys()?.asSequence()
                        ?.firstOrNull() ?: return@forEach
                    // Any one of these makes the page shared.
                    val shared = (j.optJSONObject("recips")?.length() ?: 0) > 1 ||
                        j.optJSONObject("body")?.optBoolean("group") == true ||
                        j.optBoolean("local")
                    if (shared) {
                        if (j.optString("conv") == MeshCard.convOf(me, ids)) {
                            j.put("conv", MeshCard.convOf(mid, ids)); n++
                        }
                    } else if (j.optString("conv") == MeshCard.convOf(mid, ids)) {
                        j.put("conv", MeshCard.convOf(me, ids)); n++
                    }
                }
            }
            n
        } else 0
        // pages filed under a guest who has since paired move to that
        // account's conversation, mine and got, groups excepted
        val th = s.edit { o ->
            var t = 0
            // Caches pairOf per guest id, so each guest is looked up once per pass.
            val pc = HashMap<String, String>()
            for (k in listOf("got", "mine")) {
                o.optJSONArray(k)?.let { arr ->
                    (0 until arr.length()).forEach { i ->
                        val w = arr.optJSONObject(i) ?: return@forEach
                        val cv = w.optString("conv")
                        if (!cv.startsWith("guest:")) return@forEach
                        if (w.optJSONObject("body")?.optBoolean("group") == true) return@forEach
                        val gid = cv.removePrefix("guest:")
                        val acctv = pc.getOrPut(gid) { s.pairOf(gid) }
                        // A guest who has not paired keeps its guest conversation.
                        if (acctv.isEmpty()) return@forEach
                        // Falls back to my id when there is no conversation name.
                        w.put("conv", MeshCard.convOf(if (me.isEmpty()) mid else me, acctv)); t++
                    }
                }
            }
            t
        }
        if (th > 0) ml("conv: $th pages of paired guests moved to their account's conversation")
        // State is only told when at least one page moved.
        if (g > 0 || th > 0) tellState(a)
        // Even with no strays: log every page and who it points at, so a bad
        // thread can be followed instead of guessed at.
        if (dump) s.read { o ->
            for (k in listOf("mine", "got")) {
                val arr = o.optJSONArray(k) ?: continue
                (0 until arr.length()).forEach { i ->
                    val w = arr.optJSONObject(i) ?: return@forEach
                    // Recipient ids are cut to 6 characters and joined with "+". A sender is shown
                    // by account, or "g:" plus gid, cut to 8.
                    val to = if (k == "mine")
                        w.optJSONObject("recips")?.keys()?.asSequence()
                            ?.joinToString("+") { it.take(6) } ?: ""
                    else w.optJSONObject("from")?.let { f ->
                        f.optString("account").ifEmpty { "g:" + f.optString("gid") }
                    }?.take(8) ?: ""

                    // at is divided by 1000 to log whole seconds.
                    ml("conv dump " + k + " " + w.optString("id").take(6) + " conv " + w.optString("conv").take(8) + " other " + to + (if (w.optJSONObject("body")?.optBoolean("group") == true) " group" else "") + " at " + w.optLong("at") / 1000)
                }
            }
        }
    }

}
