package com.talnezo.app.alarms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The next pass of handled reports. */
class HandledRetryReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val pending = goAsync()
        HandledSend.send(c, done = { pending?.finish() })
    }
}
