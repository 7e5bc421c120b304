/*
 * Plays a second mesh peer in tests. It makes its own unsigned guest card with a fresh P-256 key,
 * advertises and discovers on Nearby, and trades JSON frames with the endpoint it connects to.
 * Received payloads are parsed and queued on frames, with pings answered on the way, and tests
 * drain that queue through next. The field ep ties the two sides together: onConnectionResult sets
 * it and sends hello, send does nothing while it is null, and a disconnect clears it. Call near to
 * start and stop to end.
 */
package com.talnezo.app.mesh

import android.content.Context
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.BandwidthInfo
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionOptions
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.talnezo.app.pages.PagePlan
import com.talnezo.app.pages.PageSeal
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** The other phone of a test: a guest card on the Nearby stand-in, speaking the mesh's frames as the app's mesh does. */
class Phone(c: Context, name: String) {
    val card = card(name)
    val id: String = card.getString("gid")
    /**
     * Every received frame lands here, pings included. next removes each frame it looks at, so a
     * frame that fails its test is gone for later calls.
     */
    val frames = LinkedBlockingQueue<JSONObject>()
    private val cl = Nearby.getConnectionsClient(c)
    /**
     * Written by the connection callbacks and read by send and linked. Null means no link, so
     * frames are dropped.
     */
    @Volatile private var ep: String? = null

    private val payloads = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            // Only byte payloads holding one UTF-8 JSON object are expected; any other payload
            // throws here.
            val o = JSONObject(String(payload.asBytes()!!, Charsets.UTF_8))
            // The pong echoes n and at unchanged and is sent before the ping is queued. A missing
            // value goes back as 0.
            if (o.optString("t") == "ping") send(JSONObject().put("t", "pong").put("n", o.optInt("n")).put("at", o.optLong("at")))
            frames += o
        }
        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
    }

    /** Advertises under its mesh name, takes the app's connection and says hello with its card. */
    fun near(): Phone {
        val name = MeshAsk.devName(MeshCard.endpointName(id), "bee001")
        val life = object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) { cl.acceptConnection(endpointId, payloads) }
            override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {
                if (!resolution.status.isSuccess) return
                ep = endpointId
                // hello has to follow the assignment, because send drops frames while ep is null.
                send(JSONObject().put("t", "hello").put("card", card).put("sig", "").put("find", "on").put("aw", 0).put("wn", 0).put("dev", "bee001"))
            }
            override fun onDisconnected(endpointId: String) { ep = null }
            override fun onBandwidthChanged(endpointId: String, info: BandwidthInfo) {}
        }
        cl.startAdvertising(name, "com.talnezo.mesh", life, AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
        // As the mesh does: of two phones, the one with the lower name asks.
        cl.startDiscovery("com.talnezo.mesh", object : EndpointDiscoveryCallback() {
            override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
                // Names compare as strings against the found name after MeshAsk.base, so only the
                // lower side of a pair requests. With equal names neither side does.
                if (name < MeshAsk.base(info.endpointName)) cl.requestConnection(name, endpointId, life, ConnectionOptions.Builder().build())
            }
            override fun onEndpointLost(endpointId: String) {}
        }, DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
        return this
    }

    fun linked() = ep != null

    fun send(o: JSONObject) { ep?.let { cl.sendPayload(it, Payload.fromBytes(o.toString().toByteArray())) } }

    /** The next frame that [test] accepts, within [s] seconds. */
    fun next(s: Long = 20, test: (JSONObject) -> Boolean): JSONObject? {
        val end = System.currentTimeMillis() + s * 1000
        while (System.currentTimeMillis() < end) {
            // Polls in 200 ms slices, so a wait can overrun its deadline by up to 200 ms. With the
            // default s of 20 it gives null about 20,000 ms after the call.
            val o = frames.poll(200, TimeUnit.MILLISECONDS) ?: continue
            if (test(o)) return o
        }
        return null
    }

    /** A text page from this phone to [to], as its web app would hand it to the mesh. */
    fun page(to: String, text: String): JSONObject {
        val pid = PagePlan.newId()
        // One fresh id serves as page id, as body id and as the key for MeshCard.tag. exp is one
        // hour ahead (3,600,000 ms).
        return JSONObject().put("t", "page").put("id", pid).put("from", card).put("sig", "")
            .put("to", JSONArray().put(MeshCard.tag(to, pid))).put("hops", 0).put("fwd", 1)
            .put("exp", System.currentTimeMillis() + 3_600_000).put("body", JSONObject().put("id", pid).put("kind", "text").put("text", text))
    }

    fun stop() { cl.stopAllEndpoints(); cl.stopAdvertising(); cl.stopDiscovery() }

    companion object {
        /** An unsigned guest card: a P-256 key of its own and a fresh guest id. */
        fun card(name: String): JSONObject {
            val w = (KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().public as ECPublicKey).w
            // BigInteger bytes can carry a leading sign byte (33 bytes) or fall short of 32.
            // takeLast(32) drops the extra byte and zero padding fills the front, so a 31-byte X
            // gets one zero.
            fun fixed(n: java.math.BigInteger) = n.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
            // The uncompressed point is 0x04 followed by X and Y, 65 bytes in all. key_id is
            // computed from the same bytes that public_key encodes.
            val raw = byteArrayOf(4) + fixed(w.affineX) + fixed(w.affineY)
            return JSONObject().put("v", 1).put("guest", true).put("gid", PagePlan.newId()).put("name", name)
                .put("public_key", Base64.getEncoder().encodeToString(raw)).put("key_id", PageSeal.kidOf(raw))
        }
    }
}
