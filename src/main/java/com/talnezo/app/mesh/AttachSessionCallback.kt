/*
 * Handles the result of one Wi-Fi Aware attach request, tagged with the generation `gen` it was
 * made under and the flag `one`. A successful attach is kept only if it is current and the app is
 * still set. In that case it is stored in the shared `session` and passed to `sessions` together
 * with the UTF-8 bytes of `myName`. Otherwise it is closed at once. Failure and termination both
 * go through `downLog` and `fail`, and termination also tears down with `down` and re-runs `check`
 * on the handler thread.
 */
package com.talnezo.app.mesh

import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.WifiAwareSession
import com.talnezo.app.mesh.MeshAware.app
import com.talnezo.app.mesh.MeshAware.attachGen
import com.talnezo.app.mesh.MeshAware.attaching
import com.talnezo.app.mesh.MeshAware.check
import com.talnezo.app.mesh.MeshAware.down
import com.talnezo.app.mesh.MeshAware.downLog
import com.talnezo.app.mesh.MeshAware.fail
import com.talnezo.app.mesh.MeshAware.handler
import com.talnezo.app.mesh.MeshAware.lastOff
import com.talnezo.app.mesh.MeshAware.log
import com.talnezo.app.mesh.MeshAware.myName
import com.talnezo.app.mesh.MeshAware.noteLimits
import com.talnezo.app.mesh.MeshAware.pathsLog
import com.talnezo.app.mesh.MeshAware.session
import com.talnezo.app.mesh.MeshAware.sessions
import com.talnezo.app.mesh.MeshAware.tt
import com.talnezo.app.mesh.MeshAwareLink.ownSession

// Handles the outcome of attaching to Wi-Fi Aware.
internal class AttachSessionCallback(
    private val one: Boolean,
    private val gen: Int,
) : AttachCallback() {

    override fun onAttached(
        s: WifiAwareSession,
    ) {
        tt("attached")
        // Clearing `attaching` only when `gen` still equals `attachGen` stops a late callback from
        // an older request from unblocking a newer attach still in flight.
        if (one && gen == attachGen) attaching = false
        // Only an actual attach is judged stale: it would duplicate
        // a live one.
        if (one && !ownSession(gen, attachGen, session != null)) {
            tt("attached (stale, closed)")
            s.close()
            return
        }
        // With no app left, a fresh session is closed, not stored, so `session` stays as it was.
        if (app == null) {
            s.close()
            return
        }
        session = s
        // A successful attach resets `lastOff` to empty.
        lastOff = ""
        log("mesh: wifi aware on")
        pathsLog("attached")
        if (one) noteLimits()
        sessions(s, myName.toByteArray())
    }

    override fun onAttachFailed() {
        if (one && gen == attachGen) attaching = false
        downLog("", "attach failed")
        fail("", "attach failed")
    }

    override fun onAwareSessionTerminated() {
        // When `one` is set, the end of an older generation's session is only logged, so it cannot
        // tear down the current session; when `one` is false this check is skipped.
        if (one && gen != attachGen) {
            tt("attach lost (stale)")
            return
        }
        downLog("", "attach lost")
        fail("", "attach lost")
        down("attach lost")
        // Posting `check` runs it on the handler thread after this callback returns; with no
        // handler, nothing is re-run.
        handler?.post { check() }
    }
}
