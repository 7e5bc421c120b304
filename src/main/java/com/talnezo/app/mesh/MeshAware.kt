/*
 * Runs the mesh's Wi-Fi Aware side: one attach, publish and subscribe sessions that advertise
 * myName, a Peer table filled from discovery, and per-peer data paths that carry TCP Links.
 * Control work runs on the padd-aware handler thread. start posts check, which attaches and asks
 * wanted peers; discovery messages arrive in heard and go either to the Sink or into link setup.
 * An hi| ask makes the receiver open a ServerSocket, reply ap|name|port and request the path as
 * responder, and the asker then requests as initiator and dials. Links read on the io pool, and
 * close, drop and down undo this state, while again schedules retries.
 */
package com.talnezo.app.mesh

import android.annotation.SuppressLint
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.aware.DiscoverySession
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareNetworkSpecifier
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.core.content.ContextCompat
import com.talnezo.app.chirp.ChirpNote
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * The mesh over Wi-Fi Aware: one attach, a publish and a subscribe session under the mesh's
 * service name (each carrying our advertised name), short discovery messages between discovered
 * phones (chirp beacons, voice and control notes, alias notes, link asks) and, where a link is
 * wanted, a data path per peer with a TCP link over the peer's IPv6 address. Frames on a link are
 * length-prefixed. The timing and turn rules are MeshAwareLink's.
 */
@SuppressLint("MissingPermission")
object MeshAware {
    private const val SERVICE = "padd-mesh"
    private const val PASS = "padd-mesh-aware-v1"
    /**
     * Largest frame a link accepts; a length prefix outside 0..65536 ends the read loop and closes
     * the link.
     */
    private const val MAX_FRAME = 64 * 1024

    /** What the mesh does with the links and messages. */
    interface Sink {
        fun opened(l: Link)
        fun frame(l: Link, bytes: ByteArray)
        fun busy(l: Link): Boolean
        fun wants(name: String): Boolean
        fun chirpHere(name: String, o: JSONObject)
        fun chirpNote(name: String?, b: ByteArray)
        fun altNote(text: String)
        fun chirpCtl(name: String, o: JSONObject)
        fun refused()
        fun closed(l: Link)
    }

    /** A discovered phone, by its advertised name. */
    class Peer(val name: String) {
        /**
         * The newest handle and the session it came through; send and both path specifiers use
         * them, and each new discovery or ask overwrites them.
         */
        @Volatile var handle: PeerHandle? = null
        @Volatile var via: DiscoverySession? = null
        @Volatile var seenAt = 0L
        @Volatile var network: Network? = null
        @Volatile var pathAt = 0L
        @Volatile var server: ServerSocket? = null
        @Volatile var link: Link? = null
        /**
         * Set by busyOff for BUSY_RETRY_MS; ask skips a busy peer.
         */
        @Volatile var busy = false
        /**
         * Non-null while a data path is requested or held; paths() counts these, and check,
         * discovery and dial skip such peers.
         */
        @Volatile var callback: ConnectivityManager.NetworkCallback? = null
        @Volatile var askedAt = 0L
        /**
         * When drop last ran; btHeld and relinkingPerson measure from it.
         */
        @Volatile var dropAt = 0L
        /**
         * Failed setups; opened resets it to 0, and again's choice of retry, reset or give-up
         * reads it.
         */
        @Volatile var fails = 0
        /**
         * Turn state given to iAsk; set from a peer's page-want message and after giving up.
         */
        @Volatile var turn = ""
    }

    /** A TCP link to a peer over its data path. */
    class Link(val name: String, private val sock: Socket, private val peer: Peer) {
        @Volatile var usedAt = 0L
        @Volatile var chirpAt = 0L
        @Volatile private var over = false
        /**
         * The stream is buffered, so every frame must be flushed; locking on out keeps one frame's
         * length and bytes together when several threads send.
         */
        private val out = DataOutputStream(sock.getOutputStream().buffered())

        fun send(b: ByteArray): Boolean = try {
            // Each frame is a 4-byte big-endian length and then the bytes, so a 3-byte payload
            // goes out as 00 00 00 03 followed by it.
            synchronized(out) { out.writeInt(b.size); out.write(b); out.flush() }
            true
        } catch (e: Exception) { close("send ${e.javaClass.simpleName}"); false }

        /**
         * Blocks on an io thread until the stream ends, a bad length arrives or close sets over;
         * every exit ends in close.
         */
        internal fun read() {
            val inp = DataInputStream(sock.getInputStream().buffered())
            try {
                while (!over) {
                    val n = inp.readInt()
                    if (n !in 0..MAX_FRAME) break
                    val b = ByteArray(n).also { inp.readFully(it) }
                    // Frames reach the sink on this reader thread, not on the handler.
                    sink?.frame(this, b)
                }
            } catch (_: Exception) {}
            close("closed")
        }

        fun close(why: String = "") {
            // over makes close run once; the first reason is the one logged and passed to drop.
            if (over) return
            over = true
            try { sock.close() } catch (_: Exception) {}
            tt("link ${short(name)} closed${if (why.isEmpty()) "" else " ($why)"}")
            // Peer bookkeeping runs on the handler. The identity check keeps a link that opened
            // has already replaced from dropping its successor's path.
            handler?.post {
                if (peer.link === this) { peer.link = null; drop(peer, why.ifEmpty { "closed" }) }
                sink?.closed(this)
            }
        }
    }

    /**
     * Set by start and cleared by stop; null tells posted work and scheduled retries that the mesh
     * is off.
     */
    @Volatile var app: Context? = null
    /**
     * Created on first start and kept across stop, so Aware callbacks and bookkeeping stay on one
     * thread.
     */
    @Volatile var handler: Handler? = null
    /**
     * Runs blocking socket work: accept and each link's read loop.
     */
    val io = Executors.newCachedThreadPool()
    val later: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    @Volatile var sink: Sink? = null
    @Volatile var session: WifiAwareSession? = null
    /**
     * Bumped for each attach attempt and handed to that attempt's callback.
     */
    @Volatile var attachGen = 0
    @Volatile var attaching = false
    /**
     * When set, freePaths allows at most one path in total.
     */
    @Volatile var onePath = false
    @Volatile var lastOff = ""
    @Volatile var myName = ""
    val peers = ConcurrentHashMap<String, Peer>()

    @Volatile private var thread: HandlerThread? = null
    @Volatile private var pub: PublishDiscoverySession? = null
    @Volatile private var sub: SubscribeDiscoverySession? = null
    @Volatile private var stateRx: AwareStateReceiver? = null
    @Volatile private var attachAt = 0L
    @Volatile private var groupUntil = 0L
    /**
     * Set by hearOnly; heard drops messages from named peers that MeshChirp.deaf matches.
     */
    @Volatile private var deaf: List<String> = emptyList()
    @Volatile private var eventAt = 0L
    /**
     * Time of the last confirmed send; sendStuck weighs it.
     */
    @Volatile private var answerAt = 0L
    @Volatile private var everPeers = false
    /**
     * Consecutive failed sends; any success resets it to 0.
     */
    @Volatile private var failsInRow = 0
    @Volatile private var refused = false
    private val msgId = AtomicInteger(1)
    /**
     * Message id to hand-off time for sends Android has not yet confirmed; the ages of these
     * entries drive mayHand and sendStuck.
     */
    private val waitingMsgs = ConcurrentHashMap<Int, Long>()
    /** Notes: handed to Android, sent by it, failed, dropped late. */
    private val stats = IntArray(4)
    /**
     * Collects control-note chunks; take returns null until it has a sender and object to deliver.
     */
    private val ctlJoin = ChirpNote.Join()

    fun mgr(c: Context): WifiAwareManager? = c.getSystemService(WifiAwareManager::class.java)

    fun supported(c: Context): Boolean = c.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)

    fun available(c: Context): Boolean = supported(c) && mgr(c)?.isAvailable == true

    fun attached(): Boolean = session != null

    fun short(name: String): String = name.take(8)

    fun tt(m: String) { Log.i("PaddAwareT", m) }

    fun ml(m: String) { Log.i("PaddAware", m) }

    /**
     * Goes to the mesh store while started and to logcat only otherwise.
     */
    fun log(m: String) { app?.let { MeshStore.get(it).log(m) } ?: ml(m) }

    fun step(name: String, what: String, asked: Long) = tt("aware ${short(name)}: $what after ${System.currentTimeMillis() - asked} ms")

    fun pathLog(what: String, name: String) = tt("path ${short(name)}: $what (paths ${paths()}, links ${openLinks()})")

    fun pathsLog(what: String) = tt("paths $what: ${paths()} requested, ${openLinks()} linked, ${freePaths()} free")

    fun downLog(name: String, why: String) = ml("aware down${if (name.isEmpty()) "" else " " + short(name)}: $why")

    fun fail(name: String, why: String) {
        lastOff = why
        // With an empty name no peer matches, so only lastOff changes.
        peers[name]?.let { it.fails++ }
    }

    // ---- start and stop ------------------------------------------------------

    fun start(c: Context, name: String, s: Sink) {
        // Only the application context is kept, so the stored context outlives the caller.
        val a = c.applicationContext
        app = a; myName = name; sink = s
        if (handler == null) handler = Handler(HandlerThread("padd-aware").also { it.start(); thread = it }.looper)
        // Without the feature nothing registers or attaches, although app, name and sink stay set.
        if (!supported(a)) return
        if (stateRx == null) stateRx = AwareStateReceiver().also {
            ContextCompat.registerReceiver(a, it, IntentFilter(WifiAwareManager.ACTION_WIFI_AWARE_STATE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        handler?.post { check() }
    }

    fun stop(c: Context) {
        // The handler thread is kept, so a later start reuses it.
        stateRx?.let { try { c.applicationContext.unregisterReceiver(it) } catch (_: Exception) {} }
        stateRx = null
        down("stopped")
        sink = null; app = null
    }

    /** Attach when Wi-Fi Aware is there and nothing is attached or attaching; ask the peers the mesh wants links to. */
    fun check() {
        val a = app ?: return
        // Losing availability tears everything down; if nothing was attached there is nothing to
        // do.
        if (!available(a)) { if (session != null) down("aware unavailable"); return }
        // Each check asks every peer that has no link and no path, that the sink wants, and for
        // which iAsk says it is our turn.
        peers.values.filter { it.link == null && it.callback == null && sink?.wants(it.name) == true && iAsk(it) }.forEach { ask(it) }
        // MeshAwareLink.attachNow decides from the attaching flag, the time since the last attempt
        // and whether a session exists.
        if (!MeshAwareLink.attachNow(attaching, System.currentTimeMillis() - attachAt, attached())) return
        attaching = true
        attachAt = System.currentTimeMillis()
        val gen = ++attachGen
        try { mgr(a)?.attach(AttachSessionCallback(true, gen), handler) } catch (e: Exception) {
            // Clearing attaching lets the next check try again after an attach that threw.
            attaching = false; fail("", "attach ${e.javaClass.simpleName}")
        }
    }

    /** Back in front: refused asks get another go. */
    fun front() {
        handler?.post {
            if (MeshAwareLink.retryOnFront(refused)) {
                refused = false
                // Unlike check, this skips the iAsk turn test; ask itself still skips peers that
                // are linked, busy or lack a handle.
                peers.values.filter { it.link == null && sink?.wants(it.name) == true }.forEach { ask(it) }
            }
            check()
        }
    }

    /** Everything goes: links, paths, sessions. */
    fun down(why: String) {
        // Each link's close posts its own bookkeeping to the handler, so it runs after peers is
        // cleared here and drops the path a second time.
        for (p in peers.values) { p.link?.close(why); drop(p, why) }
        peers.clear()
        try { pub?.close() } catch (_: Exception) {}
        try { sub?.close() } catch (_: Exception) {}
        try { session?.close() } catch (_: Exception) {}
        // With session null, attached() is false and the next check may attach again.
        pub = null; sub = null; session = null
        attaching = false
        lastOff = why
    }

    /** The radio looks stuck: detach and attach afresh. */
    fun heal(why: String) {
        handler?.post {
            log("mesh: wifi aware reset ($why)")
            // down and check run in one posted task, so no other handler work falls between the
            // detach and the new attach.
            down("reset: $why")
            check()
        }
    }

    fun noteLimits() {
        val ch = app?.let { mgr(it)?.characteristics } ?: return
        tt("aware limits: message ${ch.maxServiceSpecificInfoLength} bytes, name ${ch.maxServiceNameLength}")
    }

    /** Publish and subscribe under the mesh's service, [info] naming us. */
    fun sessions(s: WifiAwareSession, info: ByteArray) {
        // Both sessions carry info; the other side's subscriber reads it as our name in
        // onServiceDiscovered.
        s.publish(PublishConfig.Builder().setServiceName(SERVICE).setServiceSpecificInfo(info).build(), object : DiscoverySessionCallback() {
            override fun onPublishStarted(d: PublishDiscoverySession) { pub = d; pathsLog("publishing") }
            override fun onMessageReceived(h: PeerHandle, m: ByteArray) = heard(pub, h, m)
            override fun onMessageSendSucceeded(id: Int) = sent(id, true)
            override fun onMessageSendFailed(id: Int) = sent(id, false)
            // A terminated session clears only its own field; the attach and the other session
            // stay.
            override fun onSessionTerminated() { pub = null; downLog("", "publish ended") }
        }, handler)
        s.subscribe(SubscribeConfig.Builder().setServiceName(SERVICE).setServiceSpecificInfo(info).build(), object : DiscoverySessionCallback() {
            override fun onSubscribeStarted(d: SubscribeDiscoverySession) { sub = d; pathsLog("subscribing") }
            override fun onServiceDiscovered(h: PeerHandle, info: ByteArray, filter: MutableList<ByteArray>) {
                // Info is read as UTF-8 text; an empty name or our own is ignored.
                val name = String(info, Charsets.UTF_8)
                if (name.isEmpty() || name == myName) return
                // Discovery repeats, so the same Peer is updated with the newest handle and time.
                val p = peers.getOrPut(name) { Peer(name) }
                p.handle = h; p.via = sub; p.seenAt = System.currentTimeMillis()
                eventAt = p.seenAt; everPeers = true
                if (p.link == null && p.callback == null && sink?.wants(name) == true && iAsk(p)) ask(p)
            }
            override fun onMessageReceived(h: PeerHandle, m: ByteArray) = heard(sub, h, m)
            override fun onMessageSendSucceeded(id: Int) = sent(id, true)
            override fun onMessageSendFailed(id: Int) = sent(id, false)
            override fun onSessionTerminated() { sub = null; downLog("", "subscribe ended") }
        }, handler)
    }

    // ---- discovery messages ----------------------------------------------------

    fun maxMsg(): Int = app?.let { mgr(it)?.characteristics?.maxServiceSpecificInfoLength }?.coerceIn(1, ChirpNote.MAX) ?: ChirpNote.MAX

    private fun send(p: Peer, b: ByteArray): Boolean {
        val h = p.handle ?: return false
        // Uses the session the peer was seen through, else subscribe, else publish.
        val d = p.via ?: sub ?: pub ?: return false
        if (b.size > maxMsg()) return false
        val id = msgId.incrementAndGet()
        // A wait entry is recorded only when sendMessage returns, so a throw leaves nothing
        // waiting.
        return try { d.sendMessage(h, id, b); waitingMsgs[id] = System.currentTimeMillis(); true } catch (_: Exception) { false }
    }

    private fun sent(id: Int, ok: Boolean) {
        // Ids that are no longer waiting are ignored.
        waitingMsgs.remove(id) ?: return
        eventAt = System.currentTimeMillis()
        if (ok) { stats[1]++; failsInRow = 0; answerAt = eventAt } else { stats[2]++; failsInRow++ }
    }

    /** A message from a discovered phone: whatever it carries goes to the mesh. */
    private fun heard(d: DiscoverySession?, h: PeerHandle, m: ByteArray) {
        eventAt = System.currentTimeMillis()
        // The sender is found by handle; an unknown handle gives a null name, which also skips the
        // deaf check.
        val p = peers.values.firstOrNull { it.handle == h }
        val name = p?.name
        if (name != null && MeshChirp.deaf(deaf, name)) return
        // Binary voice and control notes are tested first; anything else is read as UTF-8 text and
        // routed by prefix.
        when {
            ChirpNote.isVoice(m) -> sink?.chirpNote(name, m)
            ChirpNote.isCtl(m) -> ctlJoin.take(m, eventAt)?.let { (from, o) -> sink?.chirpCtl(from, o) }
            else -> {
                val text = String(m, Charsets.UTF_8)
                when {
                    text.startsWith("ch|") -> MeshChirp.parse(text)?.let { (from, o) -> sink?.chirpHere(from, o) }
                    // hi|name asks for a link; we answer as the listening side.
                    text.startsWith("hi|") -> { val from = text.split('|').getOrNull(1) ?: return; answer(from, d, h) }
                    text.startsWith("ap|") -> {
                        val part = text.split('|')
                        // ap|name|port means the peer is listening; a missing name, an unknown
                        // peer or a bad port ends it here.
                        val port = part.getOrNull(2)?.toIntOrNull() ?: return
                        peers[part.getOrNull(1) ?: return]?.let { dial(it, port) }
                    }
                    // A page-want message sets that peer's turn, with our name ordered against the
                    // sender's.
                    MeshAwareLink.pageWantFrom(text) != null -> {
                        val from = MeshAwareLink.pageWantFrom(text)!!
                        peers[from]?.let { it.turn = MeshAwareLink.turnOnPw(myName < from) }
                    }
                    else -> if (MeshAlt.parseNote(text) != null) sink?.altNote(text)
                }
            }
        }
    }

    /**
     * MeshAwareLink.stillSeen judges from group mode, the SDK level and the age of the last
     * sighting against LOST_MS.
     */
    fun discovered(name: String): Boolean = peers[name]?.let {
        MeshAwareLink.stillSeen(System.currentTimeMillis() < groupUntil, Build.VERSION.SDK_INT,
            System.currentTimeMillis() - it.seenAt, MeshAwareLink.LOST_MS)
    } == true

    fun discoveredNames(): List<String> = peers.values.sortedBy { it.name }.map { it.name }.filter { discovered(it) }

    fun noteReady(name: String): Boolean = session != null && discovered(name) && peers[name]?.handle != null

    /** A control note in chunks to [to]; how many went to Android. */
    fun noteCtl(to: String, o: JSONObject): Int {
        val p = peers[to] ?: return 0
        // The note id is the low 20 bits of a fresh message id in base 36; for example, id 36
        // gives "10".
        val parts = ChirpNote.ctl(short(myName), Integer.toString(msgId.incrementAndGet() and 0xFFFFF, 36), o, maxMsg())
        // Returns how many chunks Android accepted, which can be fewer than were made.
        return parts.count { send(p, it) }.also { stats[0] += it }
    }

    fun noteVoice(to: String, b: ByteArray): Boolean {
        val p = peers[to] ?: return false
        // Voice too old to be heard in time is dropped rather than queued behind others.
        if (!MeshAwareLink.mayHand(waitingMsgs.values.map { System.currentTimeMillis() - it })) { stats[3]++; return false }
        return send(p, b).also { if (it) stats[0]++ }
    }

    fun noteStats(): IntArray = stats.copyOf()

    fun groupOn(untilMs: Long) { groupUntil = untilMs }

    fun chirpBeacon(msgs: List<String>, to: String?) {
        // A named target that is not in peers sends nothing; with no target, every discovered peer
        // gets each message.
        val targets = if (to != null) listOfNotNull(peers[to]) else peers.values.filter { discovered(it.name) }
        for (p in targets) for (m in msgs) send(p, m.toByteArray())
    }

    fun altOut(notes: List<String>) {
        for (p in peers.values.filter { discovered(it.name) }) for (n in notes) send(p, n.toByteArray())
    }

    fun hearOnly(ids: List<String>) { deaf = ids.toList() }

    fun sendStuck(): Boolean {
        val now = System.currentTimeMillis()
        // Age of the oldest unconfirmed send, or -1 when none waits, which never counts as stuck.
        val oldest = waitingMsgs.values.minOrNull()?.let { now - it } ?: -1L
        return oldest >= 0 && MeshAwareLink.sendStuck(oldest, now - answerAt)
    }

    fun sendFails(): Int = failsInRow

    /**
     * 0 before any event, so no event is not read as a long silence.
     */
    fun sinceEventMs(): Long = if (eventAt == 0L) 0L else System.currentTimeMillis() - eventAt

    fun hadPeers(): Boolean = everPeers

    // ---- data paths and links --------------------------------------------------

    fun paths(): Int = peers.values.count { it.callback != null }

    fun openLinks(): Int = peers.values.count { it.link != null }

    fun freePaths(): Int {
        val a = app ?: return 0
        // From API 31 Android reports the data paths left; older releases assume two minus those
        // requested here, so one request leaves 1.
        val total = if (Build.VERSION.SDK_INT >= 31) mgr(a)?.availableAwareResources?.availableDataPathsCount ?: 0
        else maxOf(0, 2 - paths())
        // Example with onePath: a total of 3 with one path held gives min(3, 0) = 0.
        return if (onePath) minOf(total, maxOf(0, 1 - paths())) else total
    }

    /** The mesh still needs a link to this peer. */
    fun paddHolds(p: Peer): Boolean = sink?.wants(p.name) == true

    fun btHeld(name: String): Boolean = peers[name]?.let {
        MeshAwareLink.btHeld(it.link != null, discovered(name), it.dropAt, System.currentTimeMillis())
    } == true

    fun relinkingPerson(name: String): Boolean = peers.values.any {
        MeshAsk.person(it.name) == MeshAsk.person(name) &&
            MeshAwareLink.relinking(it.link != null, discovered(it.name), it.dropAt, System.currentTimeMillis())
    }

    /**
     * The order of the two names and the peer's turn decide which side sends the ask.
     */
    private fun iAsk(p: Peer): Boolean = MeshAwareLink.iAsk(myName < p.name, p.turn)

    private fun request(p: Peer, spec: WifiAwareNetworkSpecifier, cb: ConnectivityManager.NetworkCallback) {
        val cm = app?.getSystemService(ConnectivityManager::class.java) ?: return
        p.callback = cb
        // SETUP_MS is the request's timeout; when it runs out, the callback's onUnavailable is
        // called.
        cm.requestNetwork(NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
            .setNetworkSpecifier(spec).build(), cb, MeshAwareLink.SETUP_MS.toInt())
    }

    /** We ask for a link: the peer listens and answers with its port (see dial). */
    fun ask(p: Peer) {
        // Data paths need API 29; linked, busy or not-yet-discovered peers are not asked.
        if (Build.VERSION.SDK_INT < 29 || p.link != null || p.busy || p.handle == null) return
        // With no free path the sink is told and refused is set, so front() tries again later.
        if (freePaths() == 0) { sink?.refused(); refused = true; return }
        p.askedAt = System.currentTimeMillis()
        send(p, MeshChirp.pressAsk(myName, "").toByteArray())
        step(p.name, "ask", p.askedAt)
    }

    /** The peer listens on [port]: request the data path as the initiator and dial it once up. */
    private fun dial(p: Peer, port: Int) {
        val d = p.via ?: sub ?: return
        val h = p.handle ?: return
        // A repeated ap| reply is ignored once a path is requested or a link exists.
        if (Build.VERSION.SDK_INT < 29 || p.link != null || p.callback != null) return
        // askedAt is only the start time for the step logs; without an ask it is now.
        val asked = if (p.askedAt > 0) p.askedAt else System.currentTimeMillis()
        // The initiator's spec is built with port 0; the peer's port goes to the callback for
        // dialing.
        request(p, MeshAwareLink.spec(WifiAwareNetworkSpecifier.Builder(d, h), PASS, 0).build(), ConnectNetworkCallback(p, asked, port))
    }

    /** A peer asked for a link: listen, and request the data path as the responder with our port. */
    private fun answer(from: String, d: DiscoverySession?, h: PeerHandle) {
        if (Build.VERSION.SDK_INT < 29 || d == null) return
        // An ask can come before we discover the asker, so the peer may be created here.
        val p = peers.getOrPut(from) { Peer(from) }
        p.handle = h; p.via = d; p.seenAt = System.currentTimeMillis()
        if (p.link != null) return
        // A repeated ask while setting up is answered again with the same port.
        p.server?.let { send(p, "ap|$myName|${it.localPort}".toByteArray()); return }
        val now = System.currentTimeMillis()
        // Port 0 lets the system pick a free port.
        val server = try { ServerSocket(0) } catch (e: Exception) { downLog(from, "server ${e.message}"); return }
        p.server = server
        step(from, "answer", now)
        send(p, "ap|$myName|${server.localPort}".toByteArray())
        request(p, MeshAwareLink.spec(WifiAwareNetworkSpecifier.Builder(d, h), PASS, server.localPort).build(),
            AnswerNetworkCallback(p, now, server))
        io.execute {
            try {
                // Blocks until the peer dials; drop closing the server ends the wait with an
                // exception, which is swallowed.
                val sock = server.accept()
                sock.tcpNoDelay = true
                step(from, "socket accepted", now)
                opened(p, sock, null, server)
            } catch (_: Exception) {}
        }
    }

    /** Dials the peer over the data path's network. */
    fun connectFast(n: Network, addr: Inet6Address, port: Int, name: String, asked: Long): Socket {
        val s = n.socketFactory.createSocket()
        // The socket comes from the Aware network's factory, so it goes over that path; the
        // connect gives up after 5 seconds.
        s.connect(InetSocketAddress(addr, port), 5_000)
        return s
    }

    /** A socket is up: it becomes the peer's link. */
    internal fun opened(p: Peer, sock: Socket, cb: ConnectNetworkCallback?, server: ServerSocket?) {
        val l = Link(p.name, sock, p)
        // The old link's close posts bookkeeping that sees p.link is no longer it, so the new
        // link's path stays.
        p.link?.close("replaced")
        p.link = l; p.fails = 0; p.busy = false
        log("mesh: wifi aware link ${short(p.name)}")
        handler?.post { sink?.opened(l) }
        // The read loop runs on the io pool until the link closes.
        io.execute { l.read() }
    }

    /** The peer's data path and server go; its link (if any) is closed by its owner. */
    fun drop(p: Peer, why: String = "dropped") {
        // Unregistering releases the requested data path; a callback that was never registered
        // only throws, which is ignored.
        p.callback?.let { cb ->
            try { app?.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) } catch (_: Exception) {}
        }
        p.callback = null
        // Closing the server also ends any accept still waiting on it.
        try { p.server?.close() } catch (_: Exception) {}
        p.server = null; p.network = null
        p.dropAt = System.currentTimeMillis()
        tt("dropped ${short(p.name)}: $why")
    }

    /** A setup failed: retry after the backoff, reset once, or give up. */
    fun again(p: Peer, why: String) {
        // MeshAwareLink.afterFail picks from the new fail count, whether this is the first failure
        // and whether a link exists.
        p.fails++
        when (MeshAwareLink.afterFail(p.fails, p.fails == 1, p.link != null)) {
            "give up" -> { ml("aware ${short(p.name)}: giving up ($why)"); p.turn = MeshAwareLink.turnAfterFail(myName < p.name) }
            "reset" -> heal(why)
            else -> later.schedule({
                // The retry asks only if the mesh is still on, the peer is still unlinked, still
                // this same object in peers and still wanted.
                handler?.post { if (app != null && p.link == null && peers[p.name] === p && paddHolds(p)) ask(p) }
            }, maxOf(MeshAwareLink.waitMs(p.fails), MeshAwareLink.backoffMs(p.fails)), java.util.concurrent.TimeUnit.MILLISECONDS)
        }
    }

    /** No path for this peer now: the mesh carries it over Bluetooth for a while. */
    fun busyOff(p: Peer) {
        // While busy, ask skips the peer; the scheduled task clears the flag after BUSY_RETRY_MS,
        // even if the mesh stopped meanwhile.
        p.busy = true
        ml("aware busy: ${short(p.name)} over bt for ${MeshAwareLink.BUSY_RETRY_MS / 1000} s")
        later.schedule({ p.busy = false }, MeshAwareLink.BUSY_RETRY_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

}
