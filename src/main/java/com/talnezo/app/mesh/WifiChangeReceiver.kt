package com.talnezo.app.mesh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.util.concurrent.TimeUnit

/**
 * Wi-Fi state broadcast. Debounced: each broadcast cancels the pending check
 * and schedules a new one, so a burst of broadcasts leads to a single
 * MeshCore.wifiChanged call.
 */
class WifiChangeReceiver(private val appContext: Context) : BroadcastReceiver() {
    override fun onReceive(x: Context, i: Intent) {
        // A check that is already running is not interrupted. Only one that has not started yet is
        // dropped.
        MeshCore.wifiLater?.cancel(false)
        // Each broadcast restarts the 3 s wait.
        MeshCore.wifiLater = MeshCore.later.schedule({
            try { MeshCore.wifiChanged(appContext) } catch (_: Exception) {}
        }, 3, TimeUnit.SECONDS)
    }
}
