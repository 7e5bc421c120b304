package com.talnezo.app.mesh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The 15-minute check alarm: the mesh or relay service is brought in line and the alarm re-armed. */
class MeshCheckReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) = MeshService.check(c)
}
