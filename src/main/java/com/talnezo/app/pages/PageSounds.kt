package com.talnezo.app.pages

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.talnezo.app.Brand
import com.talnezo.app.alarms.SoundPick

/**
 * Which sound plays for a Page or an urgent Page. Picked only from the tones
 * baked into the app (res/raw), stored in their own prefs (padd_sounds).
 */
object PageSounds {
    const val PAGE = "page"
    const val URGENT = "urgent"

    private const val PREVIEW_MS = 2000L
    /**
     * preview and stopPreview only run as posts on this main-looper handler, so player is only
     * touched from one thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null

    private fun keys(): List<String> = Brand.TONES.map { it.first }
    fun label(key: String): String = Brand.TONES.firstOrNull { it.first == key }?.second ?: "Default"

    private fun prefs(c: Context) = c.getSharedPreferences("padd_sounds", Context.MODE_PRIVATE)

    fun saved(c: Context, which: String): String = prefs(c).getString(which, "default") ?: "default"
    fun plus(c: Context): Boolean = prefs(c).getBoolean("plus", false)

    fun set(c: Context, which: String, key: String) {
        if (which != PAGE && which != URGENT) return
        // An unknown key returns without writing, so the slot keeps whatever it held before.
        if (key != "default" && key !in keys()) return  // never a remote/unknown value
        prefs(c).edit().putString(which, key).apply()
    }

    fun setPlan(c: Context, plus: Boolean) {
        prefs(c).edit().putBoolean("plus", plus).apply()
    }

    fun rawId(c: Context, key: String): Int {
        return try {
            // getIdentifier returns 0 when no raw resource has this name; callers treat 0 as "no
            // such tone".
            c.resources.getIdentifier(key, "raw", c.packageName)
        } catch (_: Exception) {
            0
        }
    }

    /** The EFFECTIVE baked tone key for a slot: null = default OS sound. */
    fun chosen(c: Context, which: String): String? {
        val k = SoundPick.chosenTone(saved(c, which), plus(c), keys())
        // A chosen key with no raw resource falls back to the OS sound rather than building a URI
        // to resource 0.
        return if (k == null || rawId(c, k) == 0) null else k
    }

    private fun uri(c: Context, key: String): Uri =
        Uri.parse("android.resource://${c.packageName}/${rawId(c, key)}")

    /**
     * Notification channel id for Pages. A channel's sound can't change once
     * Android creates it, so each baked tone gets its own channel id
     * ("padd_pages_<key>"). Falls back to the plain channel when no tone is
     * chosen or the channel can't be set up.
     */
    fun pageChannel(c: Context): String {
        val key = chosen(c, PAGE) ?: return "padd_pages"
        val id = "padd_pages_$key"
        try {
            val nm = c.getSystemService(NotificationManager::class.java) ?: return "padd_pages"
            // The channel is only built the first time an id is seen; an existing channel keeps
            // the sound and settings it already has.
            if (nm.getNotificationChannel(id) == null) {
                val ch = NotificationChannel(id, "Pages · ${label(key)}", NotificationManager.IMPORTANCE_DEFAULT)
                ch.description = Brand.t("Pages from other Padd accounts (urgent ones ring like an alarm)")
                ch.setSound(uri(c, key), AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                ch.lockscreenVisibility = android.app.Notification.VISIBILITY_PRIVATE
                nm.createNotificationChannel(ch)
            }
            // Any failure while looking up or creating the channel returns the plain id, so a
            // notification is still posted.
            return id
        } catch (_: Exception) {
            return "padd_pages"
        }
    }

    /** Preview a tone for ~2s, looping; posted to the main looper. */
    fun preview(c: Context, which: String, key: String) = main.post {
        // Stop any running preview first so at most one MediaPlayer plays at a time.
        stopPreview()
        val urgent = which == URGENT
        val u = when {
            key != "default" && rawId(c, key) != 0 -> uri(c, key)
            urgent -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            else -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }
        if (u == null) return@post
        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(if (urgent) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
            mp.setDataSource(c.applicationContext, u)
            mp.isLooping = true
            mp.prepare()
            mp.start()
            player = mp
            // The identity check keeps a timer left over from an earlier preview from cutting
            // short one started within the last 2 seconds.
            main.postDelayed({ if (player === mp) stopPreview() }, PREVIEW_MS)
        } catch (_: Exception) {
            try { mp.release() } catch (_: Exception) {}
        }
    }

    private fun stopPreview() {
        val p = player ?: return
        // Cleared before stop and release, so a throw from either still leaves no reference to the
        // old player.
        player = null
        try { p.stop() } catch (_: Exception) {}
        try { p.release() } catch (_: Exception) {}
    }
}
