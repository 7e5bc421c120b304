package com.talnezo.app.alarms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The armed wake-up: rings what is due. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) = AlarmCore.onFire(c)
}
