/*
 * Follows one data-path request from the connecting side. `onAvailable` records the network and
 * when it arrived on the `Peer`. `onCapabilitiesChanged` waits for the peer's IPv6 address, opens
 * a socket on the `io` executor, and hands it to `opened`; a failure posts `drop` and `again`.
 * `onUnavailable` samples `paths()` and `openLinks()` before dropping the peer on the handler
 * thread, then backs off, schedules a re-ask, or retries, as `awareBusyOff` and `paddHolds`
 * decide.
 */
package com.talnezo.app.mesh

import android.annotation.SuppressLint
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.aware.WifiAwareNetworkInfo
import com.talnezo.app.mesh.MeshAware.Peer
import com.talnezo.app.mesh.MeshAware.again
import com.talnezo.app.mesh.MeshAware.app
import com.talnezo.app.mesh.MeshAware.ask
import com.talnezo.app.mesh.MeshAware.busyOff
import com.talnezo.app.mesh.MeshAware.connectFast
import com.talnezo.app.mesh.MeshAware.downLog
import com.talnezo.app.mesh.MeshAware.drop
import com.talnezo.app.mesh.MeshAware.handler
import com.talnezo.app.mesh.MeshAware.io
import com.talnezo.app.mesh.MeshAware.later
import com.talnezo.app.mesh.MeshAware.ml
import com.talnezo.app.mesh.MeshAware.onePath
import com.talnezo.app.mesh.MeshAware.openLinks
import com.talnezo.app.mesh.MeshAware.opened
import com.talnezo.app.mesh.MeshAware.paddHolds
import com.talnezo.app.mesh.MeshAware.pathLog
import com.talnezo.app.mesh.MeshAware.paths
import com.talnezo.app.mesh.MeshAware.peers
import com.talnezo.app.mesh.MeshAware.short
import com.talnezo.app.mesh.MeshAware.sink
import com.talnezo.app.mesh.MeshAware.step
import com.talnezo.app.mesh.MeshAware.tt
import com.talnezo.app.mesh.MeshAwareLink.linkPort
import com.talnezo.app.mesh.MeshFastLink.awareBusyOff
import com.talnezo.app.mesh.MeshFastLink.refusedNow
import java.util.concurrent.TimeUnit

// Network callback for a Wi-Fi Aware data path requested on the
// connecting side.
@SuppressLint("MissingPermission")
internal class ConnectNetworkCallback(
    private val peer: Peer,
    private val asked: Long,
    private val basePort: Int,
) : ConnectivityManager.NetworkCallback() {
    /**
     * Set on the first capabilities update that carries a peer address; later updates return
     * early, so at most one socket connect is started per callback.
     */
    @Volatile var done = false

    override fun onAvailable(n: Network) {
        peer.network = n
        // Wall-clock milliseconds at which this data path came up.
        peer.pathAt = System.currentTimeMillis()
        pathLog("onAvailable", peer.name)
        step(peer.name, "onAvailable", asked)
    }

    override fun onCapabilitiesChanged(
        n: Network,
        caps: NetworkCapabilities,
    ) {
        // Once the peer's IPv6 address is known, connect to it once,
        // off the callback thread.
        val info = caps.transportInfo as? WifiAwareNetworkInfo ?: return
        val peerAddr = info.peerIpv6Addr ?: return
        tt("data path up ${peer.name}")
        // The `tt` line above still logs on repeated updates; only the connect is guarded by
        // `done`.
        if (done) return
        done = true
        step(peer.name, "peer address", asked)
        // The port comes from `linkPort`, given `false`, the Aware-reported port (0 when none is
        // reported) and `basePort`.
        val port = linkPort(false, (caps.transportInfo as? WifiAwareNetworkInfo)?.port ?: 0, basePort)
        // Connecting blocks, so it runs on `io` rather than on the network callback thread.
        io.execute {
            try {
                val sock =
                    connectFast(n, peerAddr, port, peer.name, asked)
                // Disables Nagle batching so small writes are sent without delay.
                sock.tcpNoDelay = true
                step(peer.name, "socket connected", asked)
                opened(peer, sock, this, null)
            } catch (e: Exception) {
                downLog(peer.name, "socket ${e::class.java.simpleName}")
                // Any exception from the connect or from `opened` leads to `drop` and a retry via
                // `again`, both on the handler thread.
                handler?.post {
                    drop(peer)
                    again(peer, "socket")
                }
            }
        }
    }

    override fun onUnavailable() {
        if (refusedNow(paths())) sink?.refused()
        // Sampled here, before the drop below, so the verdict describes
        // the state that refused us.
        val pathsLeft = paths()
        pathLog(
            if (System.currentTimeMillis() - asked >= 24_000) "timeout" else "onUnavailable",
            peer.name,
        )
        downLog(peer.name, "no data path")
        // openLinks sampled before the drop, same as pathsLeft.
        val linked = openLinks()
        handler?.post {
            drop(peer)
            // `awareBusyOff` judges the pre-drop path and link counts; when it returns false, the
            // plain retry at the end runs instead.
            if (awareBusyOff(pathsLeft, linked)) {
                // Still held by padd: allow a single path and re-ask it
                // after a second if it is still idle and current.
                if (paddHolds(peer)) {
                    onePath = true
                    later.schedule(Runnable {
                        handler?.post {
                            // The re-ask goes ahead only if the app is still set, the peer has no
                            // link, is not busy, and is still the same object registered under its
                            // name, so a replaced peer is never asked.
                            if (app != null && peer.link == null && !peer.busy &&
                                peers[peer.name] === peer) ask(peer)
                        }
                    }, 1, TimeUnit.SECONDS)
                    return@post
                }
                // The Bluetooth fallback note is logged only when some Aware paths were still
                // open.
                if (pathsLeft != 0) ml(
                    "aware no path while linked to $linked: ${short(peer.name)} over bt")
                // The peer goes to `busyOff` and no re-ask is scheduled.
                busyOff(peer)
                return@post
            }
            again(peer, "no data path")
        }
    }

    override fun onLost(n: Network) {
        pathLog("onLost", peer.name)
        // Close the live link if there is one; otherwise just log the loss.
        peer.link?.close("network lost") ?: downLog(peer.name, "network lost")
    }
}
