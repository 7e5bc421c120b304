package com.talnezo.app.baby

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** PendingIntent target for the persistent notification's action buttons
 *  and the periodic timestamp refresh tick. */
class BabyActionReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        when (i.getStringExtra("act")) {
            "tick" -> BabyPin.render(c)                // just refresh timestamps
            "feed", "wet", "poop", "sleep" -> BabyPin.press(c, i.getStringExtra("act")!!)
        }
    }
}
