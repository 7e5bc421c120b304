package com.talnezo.app.pages

import android.app.Activity
import android.view.WindowManager

/**
 * Sets or clears FLAG_SECURE on an activity's window, so its content can't be
 * screenshotted, shown in recents, or mirrored over casting.
 */
object SecureScreen {
    const val FLAG = WindowManager.LayoutParams.FLAG_SECURE

    /** The post-change flag bitfield (pure — no Android framework needed). */
    fun flags(cur: Int, on: Boolean): Int =
        if (on) cur or FLAG else cur and FLAG.inv()

    fun apply(a: Activity, on: Boolean) {
        // The flag change is run on the UI thread, so apply can be called from any thread.
        a.runOnUiThread {
            try {
                // Passing FLAG as the mask means only the FLAG_SECURE bit changes; every other
                // window flag stays as it was.
                a.window.setFlags(flags(a.window.attributes.flags, on), FLAG)
            } catch (_: Exception) {
                // No window yet / not attached.
            }
        }
    }
}
