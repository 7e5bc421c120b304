/*
 * Reacts to a Wi-Fi Aware state broadcast by logging whether Aware is available (false when `mgr`
 * returns null) and posting `check` to the handler thread, so the mesh re-evaluates after each
 * change.
 */
package com.talnezo.app.mesh

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talnezo.app.mesh.MeshAware.check
import com.talnezo.app.mesh.MeshAware.handler
import com.talnezo.app.mesh.MeshAware.mgr
import com.talnezo.app.mesh.MeshAware.ml

/**
 * Logs Wi-Fi Aware availability changes and re-runs the mesh check.
 */
class AwareStateReceiver : BroadcastReceiver() {
    @SuppressLint("MissingPermission")
    override fun onReceive(
        x: Context,
        i: Intent,
    ) {
        ml("aware state changed available=${mgr(x)?.isAvailable ?: false}")
        handler?.post { check() }
    }
}
