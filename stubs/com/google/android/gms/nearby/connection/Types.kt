// Stand-in for Nearby Connections' option, callback, info, payload and status types (see
// ConnectionsClient.kt): only what the app calls.
package com.google.android.gms.nearby.connection

import java.util.concurrent.atomic.AtomicLong

class Strategy private constructor(val name: String) {
    companion object {
        /**
         * Only P2P_CLUSTER exists here; the real Strategy also offers P2P_STAR and
         * P2P_POINT_TO_POINT.
         */
        @JvmField val P2P_CLUSTER = Strategy("P2P_CLUSTER")
    }
}

class AdvertisingOptions private constructor(val strategy: Strategy?, val lowPower: Boolean) {
    class Builder {
        private var strategy: Strategy? = null
        private var lowPower = false
        fun setStrategy(s: Strategy) = apply { strategy = s }
        fun setLowPower(b: Boolean) = apply { lowPower = b }
        fun build() = AdvertisingOptions(strategy, lowPower)
    }
}

class DiscoveryOptions private constructor(val strategy: Strategy?, val lowPower: Boolean) {
    class Builder {
        private var strategy: Strategy? = null
        private var lowPower = false
        fun setStrategy(s: Strategy) = apply { strategy = s }
        fun setLowPower(b: Boolean) = apply { lowPower = b }
        fun build() = DiscoveryOptions(strategy, lowPower)
    }
}

class ConnectionOptions private constructor(val lowPower: Boolean, val disruptiveUpgrade: Boolean) {
    class Builder {
        private var lowPower = false
        private var disruptive = true
        fun setLowPower(b: Boolean) = apply { lowPower = b }
        fun setDisruptiveUpgrade(b: Boolean) = apply { disruptive = b }
        fun build() = ConnectionOptions(lowPower, disruptive)
    }
}

class DiscoveredEndpointInfo(val serviceId: String, val endpointName: String)

/**
 * There are no authentication digits or token here, unlike the real ConnectionInfo, which gives
 * both sides a code to compare before accepting.
 */
class ConnectionInfo(val endpointName: String, val isIncomingConnection: Boolean)

class ConnectionResolution(val status: com.google.android.gms.common.api.Status)

/** Link quality: 1 and 2 are Bluetooth-like, 3 is Wi-Fi-like; loopback reports 1. */
class BandwidthInfo(val quality: Int)

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, resolution: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
    open fun onBandwidthChanged(endpointId: String, info: BandwidthInfo) {}
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}

class Payload private constructor(val id: Long, val type: Int, private val bytes: ByteArray?) {
    fun asBytes(): ByteArray? = bytes

    /**
     * Only BYTES exists here; the real Payload also has FILE and STREAM types, made with fromFile
     * and fromStream.
     */
    object Type {
        const val BYTES = 1
    }

    companion object {
        private val next = AtomicLong(System.nanoTime())

        @JvmStatic
        fun fromBytes(b: ByteArray) = Payload(next.incrementAndGet(), Type.BYTES, b)

        internal fun received(id: Long, b: ByteArray) = Payload(id, Type.BYTES, b)
    }
}

class PayloadTransferUpdate(val payloadId: Long, val status: Int, val totalBytes: Long, val bytesTransferred: Long) {
    /**
     * There is no CANCELED status here, unlike the real PayloadTransferUpdate.Status.
     */
    object Status {
        const val SUCCESS = 1
        const val FAILURE = 2
        const val IN_PROGRESS = 3
    }
}

/** The status codes the app reads. */
object ConnectionsStatusCodes {
    const val SUCCESS = 0
    const val STATUS_ALREADY_ADVERTISING = 8001
    const val STATUS_ALREADY_DISCOVERING = 8002
    const val STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003
    const val STATUS_CONNECTION_REJECTED = 8004
    const val STATUS_NOT_CONNECTED_TO_ENDPOINT = 8005
    const val STATUS_ENDPOINT_UNKNOWN = 8011
    const val STATUS_ENDPOINT_IO_ERROR = 8012

    @JvmStatic
    fun getStatusCodeString(code: Int): String = when (code) {
        SUCCESS -> "SUCCESS"
        STATUS_ALREADY_ADVERTISING -> "STATUS_ALREADY_ADVERTISING"
        STATUS_ALREADY_DISCOVERING -> "STATUS_ALREADY_DISCOVERING"
        STATUS_ALREADY_CONNECTED_TO_ENDPOINT -> "STATUS_ALREADY_CONNECTED_TO_ENDPOINT"
        STATUS_CONNECTION_REJECTED -> "STATUS_CONNECTION_REJECTED"
        STATUS_NOT_CONNECTED_TO_ENDPOINT -> "STATUS_NOT_CONNECTED_TO_ENDPOINT"
        STATUS_ENDPOINT_UNKNOWN -> "STATUS_ENDPOINT_UNKNOWN"
        STATUS_ENDPOINT_IO_ERROR -> "STATUS_ENDPOINT_IO_ERROR"
        else -> "unknown status code: $code"
    }
}
