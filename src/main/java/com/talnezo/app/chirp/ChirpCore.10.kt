package com.talnezo.app.chirp

import android.content.Context
import com.talnezo.app.pages.PageKey
import com.talnezo.app.pages.PageSeal
import com.talnezo.app.pages.WrappedKey
import java.util.concurrent.ScheduledFuture
import org.json.JSONArray
import org.json.JSONObject

// Members used here that live in other parts:
//   fun ready(): Boolean
//   private fun nameOf(account: String, fallback: String): String
//   private fun tell()
//   private fun room(line: Line, url: String)
//   fun endLine(line: Line, s: String? = null, z: Boolean = false)
//   private fun incoming(c: Context)
//   fun stop()
object ChirpCore {

    @Volatile private var app: Context? = null

    @Volatile internal var line: Line? = null

    /** Takes an incoming network line, unless a live line is already up. */
    internal fun netIncoming(d: JSONObject) {
        val app = app ?: return
        if (!ready()) return
        val current = line
        // Only a line in "notavail" or "cap" may be replaced; any other live line makes the
        // incoming offer be dropped.
        if (current != null && current.state != "notavail" && current.state != "cap") return
        val key = PageKey.load(app) ?: return
        val wrapped = WrappedKey.fromJson(d.optJSONObject("key")) ?: return
        val lineId = d.optString("line")
        val lineKey = try {
            // The line key is unwrapped under the context "chirp:<line id>", so a key wrapped for
            // another line fails here, and the offer is dropped without ending the current line.
            PageSeal.unwrap(key, "chirp:$lineId", wrapped)
        } catch (e: Exception) {
            return
        }
        val from = d.optString("from")
        val conv = d.optString("conv")
        // Fallback title order is "name", then "@" plus "username", then "someone"; nameOf may
        // still prefer its own name for the account.
        val title = nameOf(from, d.optString("name").ifEmpty {
            if (d.optString("username").isNotEmpty()) "@" + d.optString("username") else "someone"
        })
        // A non-empty "conv" makes this a group keyed "g:<conv>"; otherwise a person keyed
        // "p:<from>".
        val target = JSONObject().put("kind", if (conv.isNotEmpty()) "group" else "person")
            .put("key", if (conv.isNotEmpty()) "g:$conv" else "p:$from")
            .put("accounts", JSONArray().put(from)).put("title", title).put("conv", conv)
        // The old line ends only after the key, names and target are all decoded, so a bad offer
        // never tears down what is running.
        if (current != null) endLine(current)
        val fresh = Line(target, target.optString("kind"), title)
        fresh.id = lineId
        fresh.key = lineKey
        fresh.route = "net"
        fresh.incoming = true
        fresh.joined = true
        fresh.state = "listening"
        fresh.talker = Pair(from, title)
        fresh.c2 = d.optBoolean("c2", false)
        fresh.gw = d.optString("gw")
        // The new line is published before room(), incoming() and tell(), so they act on it and
        // not on the ended one.
        line = fresh
        room(fresh, d.optString("url"))
        incoming(app)
        tell()
    }

    private fun gwFor(c: Context, acct: String, now: Long): String? = null

    private fun gwRoute(line: Line, acc: List<String>, now: Long): List<String>? = null

    private fun noteRoute(line: Line, acc: List<String>, now: Long): List<String>? = null

    fun meshIn(c: Context, ep: String, o: JSONObject) {
    }

    fun noteIn(c: Context, name: String?, b: ByteArray) {
    }

    fun on(): Boolean = false

    private class Early(val b: ByteArray, val at: Long)

    private class Keys(val at: Long, val json: JSONObject)

    class Line(val target: JSONObject, val kind: String, val title: String) {
        var ack: ScheduledFuture<*>? = null
        @Volatile var acked: Boolean = false
        var c2 = false
        @Volatile var direct: Boolean = false
        var early = false
        var fAt: Long = 0
        var fAware = 0
        var fBt = 0
        var fFail = 0
        var fHeld = 0
        var fN = 0
        var fellBack = false
        var firstNoteAt: Long = 0
        var floorAt: Long = 0
        var go = false
        var heard = false
        @Volatile var heardSeq: Long = 0
        var holding = false
        var hop = 0
        @Volatile var inAt: Long = 0
        var incoming = false
        var joinFrame: JSONObject? = null
        var joined = false
        var key: ByteArray? = null
        var micAt: Long = 0
        var n = 0
        var nIn: Int = 0
        var nMade: Int = 0
        var nNoWay: Int = 0
        var nPressAt: Long = 0
        var nearOnly = false
        var notePlayer: ChirpAudio.NotePlayer? = null
        var notes = false
        var openAt: Long = 0
        var openUntil: Long = 0
        var player: ChirpAudio.Player? = null
        var pressAt: Long = 0
        var quiet: ScheduledFuture<*>? = null
        var reopen: ScheduledFuture<*>? = null
        var sentAt: Long = 0
        var sentSeq = 0L
        var seq: Long = 0
        var started: Long = 0
        var talked = false
        var talker: Pair<String, String>? = null
        var timer: ScheduledFuture<*>? = null
        var topSeq: Long = 0
        var viaGw = false
        var wifiWait = false
        var ws: ChirpSocket? = null
        var id: String = ""
        var route = "net"
        var state = "connecting"
        val here = HashSet<String>()
        var avail = HashSet<String>()
        var via: String = ""
        var to: List<String> = emptyList()
        var room: String = ""
        var opus: Boolean = true
        var fLink: String = ""
        val fMoves = ArrayList<String>()
        val inEps = HashMap<String, Long>()
        val base = ChirpSeq.base(System.currentTimeMillis())
        val made = System.currentTimeMillis()
        var choice: String = "auto"
        var link: String = ""
        var why: String = ""
        val hold = ChirpHold<ByteArray>()
        var noteTo: List<String> = emptyList()
        var nLow: Long = -1
        var nHigh: Long = -1
        val nDelay = ArrayList<Long>()
        var gw: String = ""
        val gwSkip = HashSet<String>()
    }

    /** Holds the local recorder for at most one line at a time. */
    class MicSlot<M>(private val finish: (M) -> Unit) {
        private var mic: M? = null
        private var owner: Any? = null
        @Synchronized fun running() = mic != null
        @Synchronized fun runs(line: Any) = mic != null && owner === line
        @Synchronized fun of(line: Any): M? = if (owner === line) mic else null
        /**
         * Releasing (holding false) stops whatever recorder runs, even another line's, and answers
         * "no"; pressing takes the slot from any other owner.
         */
        @Synchronized fun start(line: Any, holding: Boolean, make: () -> M): String = when {
            holding && runs(line) -> "already"
            else -> { stop(null)
                if (holding) { mic = make(); owner = line; "start" } else "no" }
        }
        /**
         * With null the recorder stops whoever owns it; with a line, only when that same instance
         * owns it. Fields are cleared before finish runs, still under the lock.
         */
        @Synchronized fun stop(line: Any?): Boolean {
            val m = mic ?: return false
            if (line != null && owner !== line) return false
            mic = null; owner = null; finish(m); return true
        }
        /**
         * True when this line still owns the recorder but is no longer current, talking, or held.
         */
        @Synchronized fun stray(line: Any, current: Boolean, state: String, holding: Boolean) =
            runs(line) && (!current || state != "talking" || !holding)
    }
}
