package com.talnezo.app.chirp

import android.content.Context
import com.talnezo.app.mesh.ChirpGateway
import com.talnezo.app.mesh.MeshAware
import com.talnezo.app.mesh.MeshChirp
import com.talnezo.app.mesh.MeshCore
import com.talnezo.app.mesh.MeshService
import com.talnezo.app.mesh.MeshStore
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicIntegerArray
import org.json.JSONObject

object ChirpCore {
    @Volatile private var app: Context? = null
    @Volatile internal var line: Line? = null
    /**
     * Single thread, so scheduled tasks such as the beep chain run one at a time.
     */
    internal val exec = Executors.newSingleThreadScheduledExecutor()
    private val table = MeshChirp.Table()
    private val dedupe = MeshChirp.Dedupe()
    private val age = MeshChirp.Age()
    // signature of the last heard list, to notice when it changes
    @Volatile private var heardSig: String? = null
    val noteRelay = MeshChirp.NoteRelay()
    // Receive counters: 0 all chirps, 1 over wi-fi aware, 2 other routes,
    // 4 chirp off here, 5 duplicate, 6 too old, 7 not for us.
    private val rxCounts = AtomicIntegerArray(8)
    private val online = mutableSetOf<String>()

    // Maps guest ids and heard keys to allow-listed accounts, and stores the
    // aliases learned on the way.
    private fun guestAliases(c: Context, now: Long): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        val accounts = allow().mapNotNull { it.optString("account").takeIf { a -> a.isNotEmpty() } }
        for (acct in accounts) {
            val guest = gidOf(acct).takeIf { it.isNotEmpty() } ?: continue
            val alt = table.altOf(MeshChirp.idOf(guest))
            when {
                // Without an alt, the guest maps to the account only while the account's own id is
                // absent from the table.
                alt == null -> if (table.get(MeshChirp.idOf(acct), now) == null) {
                    out[guest] = acct
                    MeshStore.get(c).learnAlias(acct, guest)
                }
                // The alt is the account itself, so the alias is learned the other way round.
                alt == MeshChirp.idOf(acct) ->
                    MeshStore.get(c).learnAlias(guest, acct)
                // another allow-listed account behind the alt, else the heard key
                else -> {
                    val direct = accounts.firstOrNull { it != acct && MeshChirp.idOf(it) == alt }
                    if (direct != null) out[acct] = direct else out[heardKey(c, alt)] = acct
                }
            }
        }
        return out
    }

    fun heard(c: Context): List<Triple<String, String, Boolean>> {
        return emptyList()
    }

    // Tells the peers when the heard list has changed.
    private fun heardChanged(c: Context) {
        // Only the first two fields go into the signature, so a change in the Boolean alone is not
        // reported.
        val sig = heard(c).joinToString(",") { "${it.first}=${it.second}" }
        if (sig == heardSig) return
        heardSig = sig
        cl("nearby heard over wi-fi aware: " + heard(c).size)
        MeshCore.tellPeers(c)
    }

    // Asks the mesh for an endpoint to each heard (`h:`) id not reached over wi-fi aware.
    private fun wantHeard(acc: List<String>, why: String) {
        val now = System.currentTimeMillis()
        for (a in acc) {
            if (a.startsWith("h:")) {
                table.get(MeshChirp.idOf(a), now)?.let { if (!wifiTo(it.via)) MeshCore.chirpWantEp(it.via, why) }
            }
        }
    }

    // Beeps once a second while a near line is still connecting.
    private fun connectBeeps(line: Line) {
        val ctx = app ?: return
        exec.schedule({
            // Rechecked on every tick; once the line is replaced, joined, off "connecting" or not
            // near, no further beep is scheduled and the chain ends.
            if (this.line === line && line.state == "connecting" && !line.joined && line.route == "near") {
                ChirpAudio.beepBeep(ctx)
                connectBeeps(line)
            }
        }, 1000, TimeUnit.MILLISECONDS)
    }

    fun beacons(): Boolean = ready() && MeshCore.active

    @Volatile private var idsLogged = ""

    // Sends our chirp beacon, then prunes the table and refreshes the heard list.
    private fun beacon() {
        val ctx = app ?: return
        if (!ready() || !MeshCore.active) return
        val line = line.takeIf { it != null && it.kind == "channel" && it.room.isNotEmpty() }
        val chans = if (line != null) listOf(line.room) else emptyList()
        val mine = myAlt()
        // log the ids once per change
        if (mine.isNotEmpty() && idsLogged != "${myAccount()}|${wasGid()}") {
            idsLogged = "${myAccount()}|${wasGid()}"
            cl("chirp ids ${myAccount()} + ${wasGid()}")
        }
        MeshCore.chirpSend(null, MeshChirp.beacon(myId(), chans, mine, myShownName(), ChirpGateway.ready(ctx)))
        table.prune(System.currentTimeMillis())
        heardChanged(ctx)
        if (!MeshService.online(ctx)) { tell() } else readyWatch()
    }

    // Handles a chirp frame that came in from the mesh on endpoint ep.
    private fun meshIn(ep: String, m: JSONObject, ctx: Context) {
        if (!ep.startsWith("aw:")) {
            if (m.optString("t") == "chirp-here") hereLog(ep, "dropped: not a wi-fi aware endpoint")
            return
        }
        val now = System.currentTimeMillis()
        val me = myId()
        val ids = myIds()
        when (m.optString("t")) {
            "chirp-here" -> {
                if (!on()) { hereLog(ep, "dropped: chirp off here"); return }
                // Size before taking the frame; a change afterwards calls tell(), otherwise
                // readyWatch().
                val before = table.all(now).size
                val fwd = table.take(m, ep, me, now, false)
                if (fwd != null) {
                    // Forwarded to every neighbour except the one it came from, so it is not
                    // echoed back.
                    for ((key, _) in MeshCore.chirpNeighbours()) if (key != ep) MeshCore.chirpSend(key, fwd)
                }
                val id = m.optString("id")
                val kept = table.get(id, now) != null
                hereLog(ep, "id ${id.take(6)}${if (m.optString("alt").isNotEmpty()) " alt ${m.optString("alt").take(6)}" else ""} hop ${m.optInt("hop")}, me ${me.take(6)} -> ${if (kept) "in my table" else "not kept"}, table ${table.all(now).size}")
                if (table.all(now).size != before) tell() else readyWatch()
                heardChanged(ctx)
                return
            }
            "chirp-ack" -> {
                val line = line ?: return
                if (line.id != m.optString("line") || line.state != "talking") return
                val key = line.key ?: return
                val seq = m.optLong("seq")
                // A seal that fails to open, whether it throws or yields null, drops the ack
                // without setting acked, so only a frame sealed with this line's key, "ack|" plus
                // the line id and this seq counts.
                val pt = try { ChirpSeal.open(key, "ack|${line.id}", seq, Base64.getDecoder().decode(m.optString("b"))) } catch (e: Exception) { null }
                    ?: return
                line.acked = true
                val rel = ChirpSeq.rel(seq, line.base)
                // heardSeq only moves forward; rel is taken against line.base, so a late or
                // repeated ack cannot lower it.
                if (rel > line.heardSeq) line.heardSeq = rel
                return
            }
            "chirp", "chirp-floor" -> Unit  // handled below
            else -> return
        }
        val isChirp = m.optString("t") == "chirp"
        val toMe = MeshChirp.toMe(m, ids)
        val inRoom = line?.let { it.kind == "channel" && it.room.isNotEmpty() && it.room == m.optString("room") } == true
        val note = !isChirp && m.optInt("nt") == 1
        // Notes are relayed only with chirp on, never our own (who in ids), and only when
        // addressed to others or to neither us nor our room.
        if (note && on() && m.optString("who") !in ids && (MeshChirp.toOthers(m, ids) || !toMe && !inRoom)) {
            relayNote(ctx, ep, m, ids)
        }
        // Runs before the duplicate check, so repeats are also reported to seen.
        seen(m, toMe || inRoom)
        line?.let { if (it.id == m.optString("line")) it.inAt = now }
        if (isChirp) {
            line?.let {
                if (it.id == m.optString("line") && it.state == "listening") {
                    // Chirps can arrive out of order, so topSeq keeps the highest seq seen.
                    it.topSeq = maxOf(it.topSeq, m.optLong("seq"))
                    it.inEps[ep] = now
                    ackOn(it)
                }
            }
        }
        if (isChirp) {
            rxOn()
            rxCounts.incrementAndGet(0)
            rxCounts.incrementAndGet(if (ep.startsWith("aw:")) 1 else 2)
        }
        if (!on()) {
            if (isChirp) rxCounts.incrementAndGet(4)
            return
        }
        // A repeated frame is dropped, but a repeated line-open ("take" note) for our incoming
        // line gets our stored join frame sent again.
        if (!dedupe.first(m)) {
            if (isChirp) { rxCounts.incrementAndGet(5); return }
            // a repeated line-open: resend our join
            if (m.optInt("nt") == 1 && m.optString("op") == "take") {
                line?.takeIf { it.notes && it.incoming && it.id == m.optString("line") }
                    ?.joinFrame?.let { resend -> cl("line-open again: join resent ${noteSend(line!!, resend)}"); return }
            }
            return
        }
        // Age is tracked per line, sender and endpoint; a direct chirp (hop 0) is allowed 2000 ms,
        // a relayed one only 1500 ms.
        if (isChirp && age.old("${m.optString("line")}|${m.optString("who")}|$ep", m.optLong("at"), now,
                if (m.optInt("hop", 0) == 0) 2000L else 1500L)) {
            rxCounts.incrementAndGet(6)
            return
        }
        if (!isChirp || !inRoom || wifiTo(ep)) {
            if (!toMe && !inRoom) {
                if (isChirp) rxCounts.incrementAndGet(7)
            } else mine(m, ep, now)
            // Notes are not forwarded here, since relayNote has already handled them.
            if (!note && MeshChirp.toOthers(m, ids)) {
                MeshChirp.onward(m)?.let { send(it, ep) }
            }
        }
    }

    // Relays a note control frame onward over wi-fi aware, unless the gateway takes it.
    private fun relayNote(ctx: Context, ep: String, m: JSONObject, ids: List<String>) {
        if (ChirpGateway.ctlIn(ctx, ep, m, table, noteRelay, ids)) return
        val fwd = noteRelay.ctl(table, m, ep, System.currentTimeMillis()) ?: return
        val out = fwd.first
        val handed = fwd.second
        out.remove("nt")
        // MeshAware takes the endpoint without its "aw:" prefix.
        for (e in handed) MeshAware.noteCtl(e.removePrefix("aw:"), out)
        if (m.optString("op") == "take") {
            val line = m.optString("line")
            cl("relayed line-open ${line.take(6)} hop ${out.optInt("hop")} to ${handed.size}")
        }
    }

}
