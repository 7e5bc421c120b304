package com.talnezo.app.mesh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * NoteTestReceiver — a receiver that currently does nothing with the broadcast.
 */
class NoteTestReceiver : BroadcastReceiver() {

    override fun onReceive(c: Context, i: Intent) {
        // Reads a numeric extra given either as a number or as a string.
        fun num(key: String, fallback: Double): Double {
            // With no extras bundle, the value is null and the fallback is returned.
            val value = i.extras?.get(key)
            // Any numeric extra type (Int, Long, Float) is widened to Double.
            if (value is Number) return value.toDouble()
            if (value is String) {
                // A string that does not parse falls through to the fallback.
                val parsed = value.toDoubleOrNull()
                if (parsed != null) return parsed
            }
            return fallback
        }
    }
}
