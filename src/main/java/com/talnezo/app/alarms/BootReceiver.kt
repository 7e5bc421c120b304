package com.talnezo.app.alarms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talnezo.app.mesh.MeshService

// Alarms die on reboot and on package replacement, and time changes or a
// change of the exact-alarm permission invalidate them. Restore them
// without requiring the WebView to wake first.
class BootReceiver : BroadcastReceiver() {
	override fun onReceive(c: Context, i: Intent) {
		// Restore runs before the mesh step and outside its try, so a mesh failure never skips it.
		when (i.action) {
			Intent.ACTION_BOOT_COMPLETED,
			Intent.ACTION_LOCKED_BOOT_COMPLETED,
			Intent.ACTION_MY_PACKAGE_REPLACED,
			Intent.ACTION_TIME_CHANGED,
			Intent.ACTION_TIMEZONE_CHANGED,
			"android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED" -> AlarmCore.restore(c)
		}
		// Keep paired rooms live after boot or an update without opening
		// the app.
		if (i.action == Intent.ACTION_BOOT_COMPLETED ||
			i.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
			// Locked boot, time and permission changes never start the mesh. Any exception is
			// dropped so onReceive returns normally.
			try {
				MeshService.watch(c)
			} catch (e: Exception) {
			}
		}
	}
}
