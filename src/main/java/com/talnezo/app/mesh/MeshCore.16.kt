package com.talnezo.app.mesh

import android.content.Context
import com.talnezo.app.pages.PageKey
import com.talnezo.app.pages.PageSeal
import com.talnezo.app.pages.WrappedKey
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object MeshCore {
    @Volatile private var app: Context? = null
    @Volatile private var station = false

    // The same question from the same asker is looked up far away at most
    // once in this window.
    private const val FIND_TTL = 60_000L

    // How long a far answer stays valid on the mesh.
    private const val ANSWERED_TTL = 600_000L

    private val ID = Regex("^[A-Za-z0-9_-]{22}$")
    private val eps = ConcurrentHashMap<String, Ep>()

    // When each "question|asker" pair was last looked up far away.
    private val farAsked = ConcurrentHashMap<String, Long>()

    // Media notes already opened, by message id.
    private val notes = ConcurrentHashMap<String, JSONObject>()

    // When media was last asked for, and last sent to a gateway, by message id.
    private val askedAt = ConcurrentHashMap<String, Long>()
    private val gwSentAt = ConcurrentHashMap<String, Long>()

    // Looks a find up through the active gateway and, if the card it returns
    // checks out, answers it: for our own find directly, otherwise to the asker.
    private fun farFind(a: Context, q: String, askerId: String, mine: Boolean) {
        val gateway = MeshGateway.active(a) ?: return
        val now = System.currentTimeMillis()
        val key = "$q|$askerId"
        // A pair never asked before reads as time 0, so the first lookup always passes. A repeat
        // within FIND_TTL (60 s) is dropped.
        if (now - (farAsked[key] ?: 0L) < FIND_TTL) return
        // The cap is kept by clearing every entry at once. After a clear, any pair can be looked
        // up again straight away.
        if (farAsked.size > 500) farAsked.clear()
        // The pair is stamped before the gateway call, so a lookup that finds nothing still blocks
        // repeats for the whole window.
        farAsked[key] = now
        val far = gateway.findFar(q) ?: return
        val f = JSONObject().put("t", "found").put("q", q)
            .put("card", far.optJSONObject("card")).put("sig", far.optString("sig"))
            .put("to", JSONArray().put(MeshCard.tag(askerId, q))).put("hops", 0)
            .put("fwd", 1).put("exp", now + ANSWERED_TTL)
        // The card is checked before either branch, so an answer that does not check out reaches
        // neither onFound nor the asker.
        val peer = MeshCard.check(f.optJSONObject("card"), f.optString("sig"), now) ?: return
        if (mine) {
            onFound(a, f, peer)
            return
        }
        // The answer's short form is marked seen here before it is sent on.
        shortOf(f)?.let { MeshStore.get(a).markSeen("r:$it") }
        val ep = connected(askerId)
        // If the asker has no open link, or the link refuses the answer, it is sprayed to the mesh
        // instead.
        if (ep == null || !transmit(ep, f)) {
            spray(f, null, null)
        }
        ml("find: answered from far away for ${askerId.take(6)}")
    }

    // Opens the media note sealed in a message body; only a note with a size
    // and a sha256 counts.
    private fun noteOf(a: Context, g: JSONObject): JSONObject? {
        val mid = g.optString("id")
        // A cached note is returned as is for that message id. There is no expiry, only the size
        // cap below.
        notes[mid]?.let {
            return it
        }
        val body = g.optJSONObject("body") ?: return null
        val my = myWrapped(a, body)
        val text = PageSeal.openJson(PageKey.load(a), mid, body.optString("sealed_meta", ""), my) ?: return null

        val note = text.optJSONObject("media") ?: return null
        // A note without a positive byte count or a sha256 is refused, because parts cannot be
        // counted or the joined file checked without them.
        if (note.optInt("bytes", 0) <= 0 || note.optString("sha256").isEmpty()) return null

        // The cache is capped at about 200 notes by clearing it all at once. Cleared notes are
        // opened again on demand.
        if (notes.size > 200) notes.clear()

        notes[mid] = note

        return note
    }

    // Say WHY a message could not be opened, not just "not on this device":
    // which key it was wrapped for, which this phone holds, whether the wrap
    // opens at all — so a phone that never got the key, or holds a different
    // one than the queue used, is told apart from one that has the key but
    // could not open the words.
    private fun noteWhy(a: Context, mid: String, body: JSONObject, my: WrappedKey?, text: JSONObject?): String {
        val pk = PageKey.load(a)
        val keysArr = body.optJSONArray("keys")
        val their =
            if (keysArr == null) {
                "none"

        } else {
            (0 until keysArr.length()).joinToString(",") { x -> keysArr.optJSONObject(x)?.optString("key_id")?.take(6) ?: "?" }
        }
        // The checks run in order, each one narrowing the cause: no key at all, then not wrapped
        // for us, then opened but empty, then unwrap versus open.
        if (pk == null) {
            val card = card(a)?.optJSONObject("card")?.optString("key_id")?.take(6) ?: "?"

            return "no page key on this phone (the app never got it), card key $card, page keys $their"
        }
        if (my == null) {
            return "page not wrapped for my key ${pk.kid.take(6)}, page keys $their"
        }
        if (text != null) {
            return "opened, but no media note in it (sent by an older app)"
        }
        return try {
            // The unwrapped value is not used. Only whether this throws decides the message.
            PageSeal.unwrap(pk, mid, my)
            "key unwrapped, the words did not open"
        } catch (e: Exception) {
            "unwrap failed for key ${pk.kid.take(6)} account ${pk.account.take(6)}: ${(e.message ?: e.javaClass.simpleName).take(80)}"
        }
    }

    // Ask the peer for the media of messages it sent us that we do not yet hold.
    private fun askMedia(ep: Ep) {
        val a = app ?: return

        // A station never asks for media.
        if (station) return
        val peer = ep.peer ?: return
        val s = MeshStore.get(a)
        val now = System.currentTimeMillis()
        val got = s.read { o ->
            o.optJSONArray("got")?.let { arr -> (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i) } } ?: emptyList()
        }
        for (g in got) {
            if (g.optJSONObject("from")?.optString("id") != peer.id) continue
            val gb = g.optJSONObject("body")
            if (!MeshMedia.has(gb)) continue
            // Only messages up to a week old.
            if (now - g.optLong("at", 0L) > 604_800_000L) continue

            val mid = g.optString("id")
            if (s.hasMedia(mid)) continue
            // The same message is asked for at most once every 20 s.
            if ((askedAt[mid] ?: 0L).let { now - it < 20_000L }) continue

            // When media goes through a gateway, ask the carriers instead.
            if (MeshMedia.viaGateway(false, station)) {
                carryAsk(ep, mid)
                continue
            }
            val n = noteOf(a, g) ?: continue
            val of = MeshMedia.partsOf(n.optInt("bytes", 0))
            if (of == 0) continue
            // The stamp is set only once a note and a part count exist. A message whose note will
            // not open is tried again on every pass.
            askedAt[mid] = now
            // The parts already held are sent along, so the peer streams only the missing ones.
            transmit(device(ep), MeshMedia.want(mid, s.partsHave(mid)))
        }
    }

    // A recipient asks for the media of a message we sent: stream the parts it
    // is missing, or, once it says it has all of them, mark the hand-over.
    // Only a listed recipient of that message is served.
    private fun onWant(a: Context, ep: Ep, o: JSONObject) {
        val peer = ep.peer ?: return
        val mid = o.optString("id")

        // A station never serves media.
        if (station || !ID.matches(mid)) return
        val s = MeshStore.get(a)
        val i = mineItem(s, mid) ?: return

        // The asking peer must be a recipient of this message.
        val recips = i.optJSONObject("recips") ?: return
        if (recips.optJSONObject(peer.id) == null) return
        if (o.optBoolean("done", false)) {
            // Stamp the hand-over once for this recipient only.
            val applied =
                s.edit { j ->
                    val arr = j.optJSONArray("mine") ?: return@edit false
                    val item = (0 until arr.length()).mapNotNull { k -> arr.optJSONObject(k) }.find { it.optString("id") == mid }
                    val r = item?.optJSONObject("recips")?.optJSONObject(peer.id) ?: return@edit false

                    // Already handed over: nothing to do.
                    if (r.has("media_at")) return@edit false

                    r.put("media_at", System.currentTimeMillis())
                    true
                }
            if (applied) {
                s.log("mesh: media handed over ${mid.take(6)}")
                settleMedia(s, mid)

                emit("meshMedia", JSONObject().put("id", mid))
            }
        } else {
            val clip = s.media(mid) ?: return

            val of = MeshMedia.partsOf(clip.size)
            if (of == 0) return
            // Entries in "have" that are not numbers become -1.
            val have = o.optJSONArray("have")?.let { arr -> (0 until arr.length()).map { arr.optInt(it, -1) } } ?: emptyList()
            val dev = device(ep)
            val miss = MeshMedia.missing(of, have)

            // Stop at the first part the link will not take.
            for (n in miss) {
                // The parts after a refused one are left for the next want, which lists what
                // arrived.
                if (!transmit(dev, MeshMedia.part(mid, n, of, MeshMedia.slice(clip, n)))) break
            }
        }
    }

    // A part back: file it, and when the file is whole and checks out, keep it
    // and tell the sender we have every part.
    private fun onPart(a: Context, ep: Ep, o: JSONObject) {
        val peer = ep.peer ?: return
        val mid = o.optString("id")

        if (station || !ID.matches(mid)) return
        val s = MeshStore.get(a)
        if (s.hasMedia(mid)) return
        val from = gotItem(s, mid) ?: return

        // Parts are only taken from the peer that sent us the message.
        if (from.optJSONObject("from")?.optString("id") != peer.id) return
        val n = noteOf(a, from) ?: return
        val of = MeshMedia.partsOf(n.optInt("bytes", 0))

        // A part count that does not match the note belongs to another file.
        if (o.optInt("of", 0) != of) return
        val bytes = MeshMedia.partOk(o.optInt("n", -1), of, o.optString("b")) ?: return
        s.putPart(mid, o.optInt("n"), bytes)
        // The file is not joined until every part is held.
        if (s.partsHave(mid).size < of) return
        // join checks the joined file against the note's byte count and sha256.
        val clip = s.parts(mid, of)?.let { MeshMedia.join(it, n.optInt("bytes"), n.optString("sha256")) }
        if (clip != null && s.putMedia(mid, clip)) {
            s.log("mesh: media in ${mid.take(6)}")

            // Tell the sender we hold every part.
            transmit(device(ep), MeshMedia.want(mid, (0 until of).toList(), true))

            emit("meshMedia", JSONObject().put("id", mid))
        } else {
            // The assembled file did not match its note: drop what we have.
            s.dropMedia(mid)
            s.log("mesh: media ${mid.take(6)} did not check out")
        }
    }

    // Over a gateway link: send the media of our own messages that should go
    // through the gateway, and ask it for the media of messages we got but do
    // not yet hold.
    private fun gwMedia(ep: Ep) {
        val a = app ?: return

        if (!MeshMedia.viaGateway(false, station) || !ep.gw) return
        val s = MeshStore.get(a)
        val now = System.currentTimeMillis()
        val dev = device(ep)

        // Peers reachable over direct, non-gateway links.
        val linked = eps.values
            .filter { it.connected && !it.gw }
            .mapNotNull { it.peer?.id }
            .toSet()

        val mine = s.read { o -> o.optJSONArray("mine")?.let { arr -> (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i) } } ?: emptyList() }
        for (i in mine) {
            // A message already sent to a gateway, or marked local or boost, is never sent through
            // one.
            if (i.has("gw_at") || i.optBoolean("local", false) || i.optBoolean("boost", false)) continue

            val mid = i.optString("id")
            if (MeshMedia.has(i.optJSONObject("body")) && now - i.optLong("at", 0L) <= 604_800_000L) {
                if (!MeshMedia.toGateway(i.optJSONObject("recips"), linked, ep.peer?.id)) continue
                if ((gwSentAt[mid] ?: 0L).let { now - it < 20_000L }) continue
                val clip = s.media(mid) ?: continue
                val of = MeshMedia.partsOf(clip.size)
                if (of == 0) continue
                // The stamp is set before sending, so a slow or failed send is not repeated within
                // 20 s.
                gwSentAt[mid] = now
                sendParts(ep, mid, clip, MeshMedia.sha(clip), emptyList())
            }
        }
        val got = s.read { o -> o.optJSONArray("got")?.let { arr -> (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i) } } ?: emptyList() }
        for (i in got) {
            val mid = i.optString("id")
            if (!MeshMedia.has(i.optJSONObject("body")) || now - i.optLong("at", 0L) > 604_800_000L) continue

            if (s.hasMedia(mid) || (askedAt[mid] ?: 0L).let { now - it < 20_000L }) continue
            // No usable note although the envelope names media: skip it.
            if (MeshMedia.noteFor(noteOf(a, i), i.optJSONObject("env"), null) == null) {
                val env = i.optJSONObject("env")
                if (env != null && env.has("media")) continue
            }
            askedAt[mid] = now
            ml("media want ${mid.take(6)} to ${epName(ep)}")
            transmit(dev, MeshMedia.gwWant(mid, s.partsHave(mid)))
        }
    }
}
