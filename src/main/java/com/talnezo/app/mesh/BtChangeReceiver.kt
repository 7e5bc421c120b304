package com.talnezo.app.mesh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.util.concurrent.TimeUnit

/** Bluetooth state broadcast — let MeshCore react after a short settle. */
class BtChangeReceiver(private val appContext: Context) : BroadcastReceiver() {
    /**
     * Each broadcast schedules its own call with no debouncing, so a burst of broadcasts calls
     * btChanged several times. The receiver's stored appContext is used, not the callback context.
     */
    override fun onReceive(x: Context, i: Intent) {
        MeshCore.later.schedule({
            // Failures from btChanged are dropped here.
            try { MeshCore.btChanged(appContext) } catch (_: Exception) {}
        }, 2, TimeUnit.SECONDS)
    }
}
