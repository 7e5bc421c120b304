/*
 * Turns a notification button tap into a call to AlarmCore.handle, mapping the baby-log buttons to
 * "done" with a log kind, and keeps the broadcast open until the core calls back.
 */
package com.talnezo.app.alarms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles notification buttons: Done / Snooze / Baby logged.
 */
class ActionReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val id = i.getStringExtra(EXTRA_ID) ?: return
        val action = i.getStringExtra(EXTRA_ACTION) ?: return
        val mapped = when (action) {
            "babypoop" -> "poop"
            "babyfeed" -> "feed"
            "babywet" -> "wet"
            else -> null
        }
        // Unknown actions return before goAsync, so no pending result is left unfinished.
        if (action != "done" && action != "snooze" && mapped == null) return
        // goAsync keeps the receiver's result pending until the core calls back.
        val pending = goAsync()
        // Minutes default to 10 when the extra is absent; "babyfeed", for example, is passed on as
        // action "done" with "feed".
        AlarmCore.handle(
            c,
            id,
            if (mapped != null) "done" else action,
            i.getIntExtra(EXTRA_MINUTES, 10),
            mapped
        ) { pending.finish() }
    }

    companion object {
        const val EXTRA_ID = "id"
        const val EXTRA_ACTION = "action"
        const val EXTRA_MINUTES = "minutes"
    }
}
