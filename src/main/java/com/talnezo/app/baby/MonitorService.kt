/*
 * Runs a foreground service that keeps the process alive for monitoring. start() puts the camera
 * flag, title and text into the intent, and onStartCommand reads them back, ensures both
 * notification channels exist through channel(), builds an ongoing low-priority notification and
 * promotes the service to the foreground. Only after that succeeds does it take a partial wake
 * lock, which is kept in the wake field until onDestroy releases it. stop() ends the service
 * through stopService.
 */
package com.talnezo.app.baby

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

// Foreground service that keeps the baby-monitor process running,
// with an ongoing notification and a partial wake lock.
class MonitorService : Service() {

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent or a missing extra counts as true, so the microphone-and-camera type is
    // requested.
    val cam = intent?.getBooleanExtra(EXTRA_CAMERA, true) ?: true
    val title = intent?.getStringExtra(EXTRA_TITLE) ?: "Baby monitor is on"
    val text = intent?.getStringExtra(EXTRA_TEXT) ?: ""
    channel(this)
    val open = packageManager.getLaunchIntentForPackage(packageName)
    // open is null when the package has no launch activity, and the notification then has no tap
    // action; request code NOTE_ID with FLAG_UPDATE_CURRENT reuses a single PendingIntent.
    val tapTo = if (open != null) PendingIntent.getActivity(
      this, NOTE_ID,
      open,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    ) else null
    val note = NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(android.R.drawable.presence_video_online)
      .setContentTitle(title)
      .setContentText(text)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(tapTo)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build()
    // A refused foreground start stops the service instead of
    // leaving it running in the background.
    try {
      // The type is passed only on API 30 and up: with camera true it requests microphone or
      // camera, and otherwise media playback.
      if (Build.VERSION.SDK_INT >= 30) {
        startForeground(
          NOTE_ID, note,
          if (cam) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
          else ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
        )
      } else {
        startForeground(NOTE_ID, note)
      }
    } catch (e: Exception) {
      stopSelf()
      return START_NOT_STICKY
    }
    // Repeated start commands reuse the first lock and keep its timeout of 43,200,000 ms (12
    // hours) from the first start.
    if (wake == null) {
      val pm = getSystemService(POWER_SERVICE) as PowerManager
      wake = pm.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK,
        "padd:babymon",
      ).also {
        // Timeout so a missed release can't keep the CPU awake forever.
        it.acquire(12L * 60L * 60L * 1000L)
      }
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // Errors from release are swallowed so the field is still cleared and super.onDestroy still
    // runs.
    try { wake?.release() } catch (e: Exception) {}
    wake = null
    super.onDestroy()
  }

  private var wake: PowerManager.WakeLock? = null

  companion object {
    const val CHANNEL = "babymon"
    const val ALERT = "babymon_alert"
    const val NOTE_ID = 5801
    const val EXTRA_TITLE = "title"
    const val EXTRA_TEXT = "text"
    const val EXTRA_CAMERA = "camera"

    /**
     * Each channel is created only if it is absent, so an existing channel keeps its settings.
     */
    fun channel(c: Context) {
      val m = c.getSystemService(NotificationManager::class.java)
      if (m.getNotificationChannel(CHANNEL) == null) {
        m.createNotificationChannel(
          NotificationChannel(CHANNEL, "Baby monitor", NotificationManager.IMPORTANCE_LOW),
        )
      }
      // Alerts get high importance; the keepalive channel above stays quiet.
      if (m.getNotificationChannel(ALERT) == null) {
        m.createNotificationChannel(
          NotificationChannel(ALERT, "Baby monitor alerts", NotificationManager.IMPORTANCE_HIGH),
        )
      }
    }

    fun start(c: Context, camera: Boolean, title: String, text: String) {
      val i = Intent(c, MonitorService::class.java)
        .putExtra(EXTRA_CAMERA, camera)
        .putExtra(EXTRA_TITLE, title)
        .putExtra(EXTRA_TEXT, text)
      // startForegroundService obliges the service to call startForeground soon, which
      // onStartCommand does on every start.
      c.startForegroundService(i)
    }

    fun stop(c: Context) {
      c.stopService(Intent(c, MonitorService::class.java))
    }
  }
}
