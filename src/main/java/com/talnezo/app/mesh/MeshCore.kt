package com.talnezo.app.mesh

import android.content.BroadcastReceiver
import android.content.Context
import android.net.wifi.aware.DiscoverySessionCallback
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionOptions
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.PayloadCallback
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque
import org.json.JSONObject

object MeshCore {

    /** A send in flight: the endpoint it went to and how to take it back. */
    private class Out(val eid: String, val undo: (() -> Unit)?)

    /**
     * This is 24 × 60 × 60 × 1000 = 86,400,000 ms. The day-based spans below are built from it.
     */
    private const val DAY = 86_400_000L
    /**
     * Ten days is 10 × 86,400,000 = 864,000,000 ms.
     */
    private const val DONE_MS = 10 * DAY
    /**
     * Ten minutes is 10 × 60,000 = 600,000 ms.
     */
    private const val FIND_MS = 10 * 60_000L
    const val FREE_APK = "padd-free.apk"
    private const val GMS = "com.google.android.gms"
    /**
     * This is 60 × 60 × 1000 = 3,600,000 ms.
     */
    private const val HOUR = 3_600_000L
    /**
     * Seven days is 7 × 86,400,000 = 604,800,000 ms.
     */
    private const val KEEP = 7 * DAY
    /**
     * 32,768 bytes is 32 KiB. This constant is public, so code outside this object reads the same
     * limit.
     */
    const val MAX_BYTES = 32_768
    private const val MAX_FIND_HOPS = 30
    private const val MAX_PAGE_HOPS = 100
    /**
     * Five minutes is 5 × 60,000 = 300,000 ms.
     */
    private const val PAGE_FRESH_MS = 5 * 60_000L
    /**
     * This is in seconds, not milliseconds like the other spans, so convert it before comparing
     * with them.
     */
    private const val PAGE_WANT_S = 15L
    /**
     * Nearby Connections only pairs endpoints that advertise and discover under the same service
     * id.
     */
    const val SERVICE_ID = "com.talnezo.mesh"

    @Volatile private var advRetry: ScheduledFuture<*>? = null
    @Volatile private var advTries = 0
    @Volatile private var app: Context? = null
    @Volatile private var beatTask: ScheduledFuture<*>? = null
    @Volatile private var btRx: BroadcastReceiver? = null
    @Volatile private var btWas: Boolean? = null
    @Volatile private var chirpFlush = false
    @Volatile private var client: ConnectionsClient? = null
    @Volatile private var discEff = false
    @Volatile private var discLow = false
    @Volatile private var gwTask: ScheduledFuture<*>? = null
    @Volatile private var healTask: ScheduledFuture<*>? = null
    @Volatile private var lastCardAsk = 0L
    @Volatile private var lastGuestAsk = 0L
    @Volatile private var lastPeerAt = 0L
    @Volatile private var listener: ((String, JSONObject) -> Unit)? = null
    @Volatile private var lowSaid = false
    @Volatile private var noAw: Set<String>? = null
    @Volatile private var pageTask: ScheduledFuture<*>? = null
    @Volatile private var problemCode = 0
    @Volatile private var quiet = false
    @Volatile private var rangeN = 0
    @Volatile private var rangeTask: ScheduledFuture<*>? = null
    @Volatile private var rangeUntil = 0L
    @Volatile private var relayed = 0
    @Volatile private var relayedLogged = 0L
    @Volatile private var relayer = false
    @Volatile private var startedAt = 0L
    @Volatile private var station = false
    @Volatile private var tick: ScheduledFuture<*>? = null
    @Volatile private var uploading = false
    @Volatile private var warmLogAt = 0L
    @Volatile private var warmTask: ScheduledFuture<*>? = null
    @Volatile internal var wifiLater: ScheduledFuture<*>? = null
    @Volatile private var wifiRx: BroadcastReceiver? = null
    @Volatile private var wifiWas: Boolean? = null

    /**
     * Names are 3 to 20 characters long. The first must be a lowercase letter or digit, and the
     * rest may also use '.' or '_'. For example, "ab1" passes, while "_ab" and "Ab1" fail.
     */
    private val USER = Regex("^[a-z0-9][a-z0-9._]{2,19}$")
    /**
     * A valid id is exactly 22 characters drawn from letters, digits, '_' and '-'.
     */
    private val ID = Regex("^[A-Za-z0-9_-]{22}$")
    private val outs = ConcurrentHashMap<Long, Out>()
    private val deadAt = ConcurrentHashMap<String, Long>()
    /**
     * The wrapper locks single calls only, so iterating this list needs a synchronized block on
     * the list itself.
     */
    private val warmRtt: MutableList<Long> = Collections.synchronizedList(ArrayList())
    private val eps = ConcurrentHashMap<String, Ep>()
    @Volatile private var myName = ""
    /**
     * With one thread, submitted tasks run one at a time in the order they were submitted.
     */
    private val work: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile private var hold = MeshHold.phone()
    @Volatile private var viaName = ""
    private val found = ConcurrentHashMap<String, String>()
    private val cool = ConcurrentHashMap<String, Long>()
    private val fails = ConcurrentHashMap<String, Int>()
    private val cuts = ConcurrentHashMap<String, Int>()
    private val tries = ConcurrentHashMap<String, Int>()
    private val retries = ConcurrentHashMap<String, ScheduledFuture<*>>()
    private val asking: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()
    private val incoming: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()
    private val failLogged = ConcurrentHashMap<String, Long>()
    @Volatile private var problem = ""
    private val quietEps = ConcurrentHashMap.newKeySet<String>()

    /**
     * Reading any lateinit field below before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var NO_UPGRADE: ConnectionOptions
    private lateinit var UPGRADE: ConnectionOptions
    private lateinit var UPGRADE_ANY: ConnectionOptions
    private lateinit var peerNet: ConcurrentHashMap<String, Boolean>
    private lateinit var upOff: ConcurrentHashMap.KeySetView<String, Boolean>
    private lateinit var remade: ConcurrentHashMap.KeySetView<String, Boolean>
    private lateinit var awareHeal: MeshHeal.Kind
    private lateinit var nearbyHeal: MeshHeal.Kind
    private lateinit var connecting: ConcurrentHashMap<String, Long>
    @Volatile private lateinit var healLine: String
    private lateinit var disc: EndpointDiscoveryCallback
    @Volatile private lateinit var loggedWhy: String
    private lateinit var btHeldLogged: ConcurrentHashMap.KeySetView<String, Boolean>
    private lateinit var life: ConnectionLifecycleCallback
    @Volatile private lateinit var devId: String
    private lateinit var payloads: PayloadCallback
    private lateinit var aware: DiscoverySessionCallback
    private lateinit var chirpTo: ConcurrentHashMap<String, Long>
    private lateinit var pageWantAt: ConcurrentHashMap<String, Long>
    private lateinit var spreadAt: ConcurrentHashMap<String, Long>
    private lateinit var chirpLinks: MeshChirp.Links
    private lateinit var hereLogged: ConcurrentHashMap<String, Long>
    private lateinit var chirpN: ConcurrentHashMap<String, AtomicInteger>
    private lateinit var chirpRelay: MeshChirp.Forwarder
    private lateinit var noteRelay: MeshChirp.NoteRelay
    private lateinit var claimCache: ConcurrentHashMap<String, MeshAlt.Claim>
    private lateinit var perSender: ConcurrentHashMap<String, ArrayDeque<Long>>
    /**
     * Kotlin's ArrayDeque is not synchronized, so concurrent use of these deques needs outside
     * locking.
     */
    private lateinit var findsIn: ArrayDeque<Long>
    private lateinit var myFinds: ArrayDeque<Long>
    private lateinit var lowN: AtomicInteger
    private lateinit var reoffers: ConcurrentHashMap.KeySetView<String, Boolean>
    private lateinit var passes: MeshFastLink.Passes
    private lateinit var finding: ConcurrentHashMap<String, String>
    internal lateinit var later: ScheduledExecutorService
    @Volatile private lateinit var peersLine: String
    private lateinit var rstat: ConcurrentHashMap<String, Rs>
    private lateinit var rangeEx: ScheduledExecutorService
    private lateinit var farAsked: ConcurrentHashMap<String, Long>
    private lateinit var notes: ConcurrentHashMap<String, JSONObject>
    private val askedAt = ConcurrentHashMap<String, Long>()
    private val gwSentAt = ConcurrentHashMap<String, Long>()
    private lateinit var carrying: ConcurrentHashMap<String, Long>
    private lateinit var waiting: ConcurrentHashMap<String, Set<String>>
    private lateinit var ownUp: MutableList<JSONObject>
    private lateinit var upEx: ScheduledExecutorService
}
