package com.talnezo.app.mesh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Test hook. On an action ending in `.HEAR_ONLY`, passes the comma separated instance ids in the
 * `ignore` extra to [MeshAware.hearOnly]. An empty `ignore` clears the list.
 */
class ChirpTestReceiver : BroadcastReceiver() {
    override fun onReceive(
        c: Context,
        i: Intent,
    ) {
        // Any action with this suffix matches. A missing action returns here.
        if (i.action?.endsWith(".HEAR_ONLY") != true) return
        // Blank pieces are dropped, so "a,,b" gives [a, b] and a missing extra gives an empty
        // list. Pieces are not trimmed.
        val ids = i.getStringExtra("ignore").orEmpty().split(',').filter { it.isNotBlank() }
        MeshAware.hearOnly(ids)
    }
}
