package com.talnezo.app.mesh

import android.annotation.SuppressLint
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.talnezo.app.mesh.MeshAware.Peer
import com.talnezo.app.mesh.MeshAware.downLog
import com.talnezo.app.mesh.MeshAware.drop
import com.talnezo.app.mesh.MeshAware.handler
import com.talnezo.app.mesh.MeshAware.onePath
import com.talnezo.app.mesh.MeshAware.paddHolds
import com.talnezo.app.mesh.MeshAware.pathLog
import com.talnezo.app.mesh.MeshAware.paths
import com.talnezo.app.mesh.MeshAware.sink
import com.talnezo.app.mesh.MeshAware.step
import com.talnezo.app.mesh.MeshFastLink.refusedNow
import java.net.ServerSocket

// Network callback for a Wi-Fi Aware data path requested on the
// answering side.
@SuppressLint("MissingPermission")
internal class AnswerNetworkCallback(
    private val peer: Peer,
    private val asked: Long,
    private val server: ServerSocket,
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(n: Network) {
        peer.network = n
        pathLog("onAvailable", peer.name)
        step(peer.name, "onAvailable (answer)", asked)
    }

    /**
     * Nothing to do here: this side listens on server and does not dial the peer's address.
     */
    override fun onCapabilitiesChanged(
        n: Network,
        caps: NetworkCapabilities,
    ) {
    }

    override fun onUnavailable() {
        // Checked before the drop posted below runs, so it sees the paths as they stood when the
        // request was refused.
        if (refusedNow(paths())) sink?.refused()
        // A failure 24 s or more after the request is logged as "timeout", anything sooner as
        // "onUnavailable"; a request made 10 s earlier logs "onUnavailable".
        pathLog(if (System.currentTimeMillis() - asked >= 24_000) "timeout" else "onUnavailable", peer.name)
        downLog(peer.name, "no data path")
        handler?.post {
            // Only act while this request's server still belongs to the peer.
            if (peer.server !== server) return@post
            drop(peer, "no data path")
            // After the drop, a peer still held by padd switches the mesh to a single data path.
            if (paddHolds(peer)) onePath = true
        }
    }

    override fun onLost(n: Network) {
        pathLog("onLost", peer.name)
        // Close the live link if there is one; otherwise just log the loss.
        peer.link?.close("network lost") ?: downLog(peer.name, "network lost")
    }
}
