package com.talnezo.app.mesh

import android.content.Context
import android.util.Log
import com.talnezo.app.pages.PageCore
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The mesh's door to the server while this phone (or station) is online: what the relay holds
 * for others goes up, what the server holds for the mesh comes down and is spread, held media
 * clips go up, finds are answered from the server, and the chirp relay gets its token.
 * State between passes (the down cursor, when the server last had something, the token) is kept
 * in MeshStore's "gw" object.
 */
class MeshGateway private constructor(private val c: Context) {
    @Volatile private var busy = false
    @Volatile private var soon: ScheduledFuture<*>? = null

    private fun base() = PageCore.view(c) + "/api/relay"

    /** Carries up and down while [keepGoing], as often as the server asks. */
    fun run(keepGoing: () -> Boolean) {
        if (busy) return
        busy = true
        try {
            var afterWake = true
            while (keepGoing() && MeshService.online(c)) {
                val t0 = System.currentTimeMillis()
                val again = pass()
                val now = System.currentTimeMillis()
                val wait = if (again < 0) NearbyPlan.gatewayDownMs(MeshStore.get(c).gw()?.optLong("had", 0L) ?: 0L, now)
                    else NearbyPlan.gatewayAgainMs(again, afterWake, now - t0)
                afterWake = false
                if (wait <= 0) break
                Thread.sleep(wait)
            }
        } catch (_: InterruptedException) {
        } finally { busy = false }
    }

    /** One exchange with the server: the hint for the next one in ms, 0 for none, -1 when it could not be reached. */
    private fun pass(): Long {
        val s = MeshStore.get(c)
        val now = System.currentTimeMillis()
        val up = MeshCore.uploadable(c, now)
        val body = JSONObject()
            .put("up", JSONArray(up.map { JSONObject().put("r", it.optString("r")).put("env", it.optJSONObject("env")) }))
            .put("since", s.gw()?.optLong("since", 0L) ?: 0L)
        val r = PageCore.http(c, "POST", base() + "/sync", body.toString(), 15_000)
        val res = r.json
        if (r.status !in 200..299 || res == null) {
            Log.i("PaddMesh", "gateway: sync ${r.status}")
            return if (r.status <= 0) -1 else 0
        }
        // What the server took or refuses for good is let go of.
        val gone = MeshPass.letGo(res)
        if (gone.isNotEmpty()) MeshRelay.drop(c, gone)
        val down = res.optJSONArray("down")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()
        val taken = if (down.isEmpty()) 0 else MeshCore.takeDown(c, down)
        s.gwEdit { g ->
            g.put("since", res.optLong("since", g.optLong("since", 0L)))
            if (up.isNotEmpty() || down.isNotEmpty()) g.put("had", now)
        }
        mediaUp()
        if (gone.isNotEmpty() || taken > 0) s.log("mesh: gateway up ${gone.size}, down $taken")
        return res.optLong("again", 0L)
    }

    /** Clips held for others go up; the server keeps each once. */
    private fun mediaUp() {
        val h = hold(c)
        for (id in h.all()) {
            val b = h.get(id) ?: continue
            val r = PageCore.http(c, "PUT", base() + "/media/$id", null, 15_000, b)
            if (r.status in 200..299 || r.status == 409) h.drop(id)
            else if (r.status <= 0) return
        }
    }

    /** The internet came back: carry at once. */
    fun internetBack() = upSoon()

    /** A pass soon, on the gateway's thread; several asks share one. */
    fun upSoon() {
        if (soon?.isDone == false) return
        soon = work.schedule({ try { if (!busy && MeshService.online(c)) pass() } catch (_: Exception) {} }, 2, TimeUnit.SECONDS)
    }

    /** The chirp relay's bearer token, asked for once and kept. */
    fun chirpToken(): String? {
        MeshStore.get(c).gw()?.optString("token")?.takeIf { it.isNotEmpty() }?.let { return it }
        val r = PageCore.http(c, "POST", base() + "/token", "{}", 8_000)
        val t = r.json?.optString("token")?.takeIf { r.status == 200 && it.isNotEmpty() } ?: return null
        MeshStore.get(c).gwEdit { it.put("token", t) }
        return t
    }

    fun chirpTokenGone() { MeshStore.get(c).gwEdit { it.remove("token") } }

    /** A find the mesh could not answer, looked up on the server: {card, sig} or null. */
    fun findFar(q: String): JSONObject? {
        val path = NearbyPlan.findPath(true, q) ?: return null
        val r = PageCore.http(c, "GET", PageCore.view(c) + path, null, 8_000)
        return r.json?.takeIf { r.status == 200 && it.optJSONObject("card") != null }
    }

    /** Our own items straight up; how many the server took. */
    fun upOwn(items: List<JSONObject>): Int {
        val r = PageCore.http(c, "POST", base() + "/own", JSONObject().put("items", JSONArray(items)).toString(), 15_000)
        return if (r.status in 200..299) MeshPass.letGo(r.json).size else 0
    }

    companion object {
        private val work = Executors.newSingleThreadScheduledExecutor()
        @Volatile private var phone: MeshGateway? = null
        @Volatile private var station: MeshGateway? = null
        @Volatile private var held: MeshMedia.Hold? = null

        fun phone(c: Context): MeshGateway = phone ?: synchronized(this) { phone ?: MeshGateway(c.applicationContext).also { phone = it } }

        fun station(c: Context): MeshGateway = station ?: synchronized(this) { station ?: MeshGateway(c.applicationContext).also { station = it } }

        /** The gateway at work now: the station's while it runs, else the phone's when its plan asks for one. */
        fun active(c: Context): MeshGateway? {
            val s = MeshStore.get(c)
            val online = MeshService.online(c)
            return when {
                RelayService.running && MeshHold.of(s.plan(online)).gateway(online, s.disaster, s.relay) -> station(c)
                MeshService.running && NearbyPlan.gateway(s.disaster, online, s.relay) -> phone(c)
                else -> null
            }
        }

        /** Clips held to carry for others. */
        fun hold(c: Context): MeshMedia.Hold = held ?: synchronized(this) {
            held ?: MeshMedia.Hold(File(c.applicationContext.filesDir, "gw-hold")).also { held = it }
        }

        fun upSoon(c: Context) { active(c)?.upSoon() }
    }
}
