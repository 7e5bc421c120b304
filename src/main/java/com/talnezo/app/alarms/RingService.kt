package com.talnezo.app.alarms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import java.util.concurrent.CopyOnWriteArrayList

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

import com.talnezo.app.Brand
import com.talnezo.app.MainActivity
import com.talnezo.app.R
import com.talnezo.app.pages.OpenLinkActivity
import com.talnezo.app.pages.PageActionReceiver
import com.talnezo.app.pages.PageCore
import com.talnezo.app.pages.PagePics
import com.talnezo.app.pages.PagePlan

/**
 * Foreground service that rings alarms and pages.
 *
 * Several alarms ringing together share ONE sound, with a notification per
 * alarm. The foreground notification belongs to the first alarm in ring
 * order; when it ends the foreground moves to the next, and the sound stops
 * only when the last one is gone.
 */
class RingService : Service() {
  private val handler = Handler(Looper.getMainLooper())
  private var player: MediaPlayer? = null
  private var ringtone: Ringtone? = null
  private var wake: PowerManager.WakeLock? = null
  private var vibrator: Vibrator? = null

  // Raw resource name of the sound picked for this ring, or null.
  private var chosen: String? = null

  // The notification id this service currently foregrounds.
  private var fgId = 0

  // What is ringing right now; getRinging() returns a copy of the order.
  private val order = CopyOnWriteArrayList<String>()  // ring order
  private val alarms = LinkedHashMap<String, NativeAlarm>()
  private val timeouts = LinkedHashMap<String, Runnable>()      // per-alarm silence

  override fun onCreate() {
    super.onCreate()
    running = this
    channels(this)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent or one without ids gives an empty list; with nothing ringing this ends in the
    // idle path below.
    val ids = intent?.getStringArrayExtra(EXTRA_IDS)?.toList().orEmpty()
    // The sound is picked once and kept while anything is sounding: a later
    // ring request never changes a sound already playing.
    if (player == null && ringtone == null) {
      // A blank sound name counts as no choice.
      chosen = intent?.getStringExtra(EXTRA_SOUND)?.takeIf { it.isNotBlank() }
    }

    // A start may carry several alarms at once; load the ones not yet ringing.
    val loaded = ids.mapNotNull { id ->
      if (alarms.containsKey(id)) null else lookup(this, id)
    }

    // A page that is already ringing and fires again gets a fresh 70-second window.
    for (id in ids) if (alarms.containsKey(id) && alarms[id]?.kind == "page") {
      // The refreshed window is 70,000 ms from this start and still counts as missed if it runs
      // out.
      timeout(id, PAGE_RING_MS, missed = true)
    }

    // The first alarm in ring order leads; with none ringing yet, the first newly loaded one.
    val nextId = order.firstOrNull()
    val target = nextId?.let { alarms[it] } ?: loaded.firstOrNull()
    if (target == null) {
      // Nothing to ring (already stopped or gone): leave NO half-started
      // foreground service and NO sound behind.
      ServiceCompat.startForeground(
        this, FG_IDLE,
        NotificationCompat.Builder(this, CH_INFO)
          .setSmallIcon(R.drawable.ic_stat_padd)
          .setContentTitle(Brand.t("Padd")).build(),
        serviceType(),
      )
      stopAll()
      return START_NOT_STICKY
    }

    // Foreground the target first; its notification carries the full-screen intent.
    fgId = notifId(target.id)
    ServiceCompat.startForeground(this, fgId, ringNotification(target), serviceType())

    val manager = NotificationManagerCompat.from(this)
    for (a in loaded) {
      alarms[a.id] = a
      order.add(a.id)
      // Every alarm but the foregrounded one gets its own tray notification.
      if (notifId(a.id) != fgId) {
        try { manager.notify(notifId(a.id), ringNotification(a)) }
        catch (_: SecurityException) {}
      }
      // Each gets its full silence window from when IT joined.
      val window = when { a.kind == "page" -> PAGE_RING_MS; a.isTest -> SILENCE_TEST_MS; else -> SILENCE_ALARM_MS }
      // Tests time out silently; alarms and pages that run out their window are reported as
      // missed. Windows are 70,000 ms for a page, 60,000 ms for a test and 600,000 ms for an
      // alarm.
      timeout(a.id, window, missed = !a.isTest)
    }

    startSound()
    // Bring up the ring screen when the display is not interactive.
    if (loaded.isNotEmpty()) openRingScreen(loaded.first())
    return START_NOT_STICKY
  }

  /** Media-playback foreground type on Android 10+, none before. */
  private fun serviceType(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0

  /** Arm one alarm's silence timer, replacing the old one in place. */
  private fun timeout(id: String, ms: Long, missed: Boolean) {
    // Only one pending timer per id: without removing the old runnable first, the earlier timer
    // would still fire and end the alarm before its new window.
    timeouts.remove(id)?.let { handler.removeCallbacks(it) }
    val t = Runnable { end(id, missed) }
    timeouts[id] = t
    handler.postDelayed(t, ms)
  }

  private fun pi(code: Int, intent: Intent, activity: Boolean): PendingIntent {
    // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later; FLAG_UPDATE_CURRENT
    // refreshes extras on an existing match.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    return if (activity) PendingIntent.getActivity(this, code, intent, flags)
    else PendingIntent.getBroadcast(this, code, intent, flags)
  }

  /** The full-screen ring surface for one alarm. */
  private fun ringIntent(alarm: NativeAlarm): Intent =
    Intent(this, RingActivity::class.java).putExtra("id", alarm.id)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)

  private fun actionIntent(alarm: NativeAlarm, action: String, minutes: Int): Intent =
    Intent(this, ActionReceiver::class.java).putExtra(ActionReceiver.EXTRA_ID, alarm.id)
      .putExtra(ActionReceiver.EXTRA_ACTION, action).putExtra(ActionReceiver.EXTRA_MINUTES, minutes)

  /** The ringing notification for one alarm, with its action buttons. */
  private fun ringNotification(alarm: NativeAlarm): Notification {
    val base = notifId(alarm.id)
    // A page rings with its own notification.
    PagePlan.pageOfRing(alarm.id)?.let { return pageNotification(alarm, it, base) }
    val tap = pi(base, ringIntent(alarm), activity = true)
    val baby = AlarmPlan.babyOf(alarm.kind)   // which baby, read from the alarm's own kind
    val builder = NotificationCompat.Builder(this, CH_RING)
      .setSmallIcon(R.drawable.ic_stat_padd)
      .setContentTitle(alarm.title).setContentText(alarm.body)
      .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_ALARM)
      .setOngoing(true).setAutoCancel(false).setColor(0xFF1F4FC8.toInt())
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setPublicVersion(
        NotificationCompat.Builder(this, CH_RING)
          .setSmallIcon(R.drawable.ic_stat_padd)
          .setContentTitle(Brand.t("Padd alarm")).setContentText("Tap to open").build(),
      )
      .setContentIntent(tap)
      .setFullScreenIntent(tap, true)
    if (baby != null) {
      // Actions follow the baby: start the feeding, log the diaper, or mark done; then snooze.
      val minutes = alarm.snoozeChoices.firstOrNull() ?: 10
      when (baby.first) {
        "feed" -> builder.addAction(
          0, "Start feed",
          pi(base + 1, actionIntent(alarm, "babyfeed", 0).setAction("babyfeed:${alarm.id}"), activity = false),
        )
        "diaper" -> {
          builder.addAction(
            0, "Wet",
            pi(base + 1, actionIntent(alarm, "babywet", 0).setAction("babywet:${alarm.id}"), activity = false),
          )
          builder.addAction(
            0, "Poop",
            pi(base + 3, actionIntent(alarm, "babypoop", 0).setAction("babypoop:${alarm.id}"), activity = false),
          )
        }
        else -> builder.addAction(
          0, "Done",
          pi(base + 1, actionIntent(alarm, "done", 0).setAction("done:${alarm.id}"), activity = false),
        )
      }
      builder.addAction(
        0, "Snooze $minutes min",
        pi(base + 2, actionIntent(alarm, "snooze", minutes).setAction("snooze:${alarm.id}"), activity = false),
      )
    } else {
      // No baby → Done, plus a 10-minute snooze unless it is a test.
      builder.addAction(
        0, "Done",
        pi(base + 1, actionIntent(alarm, "done", 0).setAction("done:${alarm.id}"), activity = false),
      )
      // Test alarms get Done only, with no snooze.
      if (!alarm.isTest) builder.addAction(
        0, "Snooze 10 min",
        pi(base + 2, actionIntent(alarm, "snooze", 10).setAction("snooze:${alarm.id}"), activity = false),
      )
    }
    return builder.build()
  }

  private fun pageNotification(alarm: NativeAlarm, id: String, base: Int): Notification {
    val tap = pi(base, ringIntent(alarm), activity = true)
    val hash = PagePlan.convHash(PageCore.ringConv(this, id))
    val channel = urgentChannel(this)
    val builder = NotificationCompat.Builder(this, channel)
      .setSmallIcon(R.drawable.ic_stat_padd)
      .setContentTitle(alarm.title).setContentText(alarm.body)
      .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_ALARM)
      .setOngoing(true).setAutoCancel(false).setColor(0xFFB3261E.toInt())
      // The page's picture, if any, as the large icon.
      .setLargeIcon(PageCore.ringPicture(this, id, PagePics.ICON_PX))
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setPublicVersion(
        NotificationCompat.Builder(this, channel)
          .setSmallIcon(R.drawable.ic_stat_padd)
          .setContentTitle(Brand.t("Urgent page in Padd")).setContentText("Tap to open").build(),
      )
      .setContentIntent(tap)
      .setFullScreenIntent(tap, true)
    // A voice page offers Play and Got it; any other page offers Got it,
    // On my way, and Open (or Open link when it carries one).
    if (PageCore.ringVoice(this, id)) {
      builder.addAction(
        0, "Play",
        pi(base + 2, PageCore.openIntent(this, PagePlan.playHash(PageCore.ringConv(this, id), id), null, null, id), activity = true),
      )
      builder.addAction(
        0, "Got it",
        pi(base + 1, Intent(this, PageActionReceiver::class.java).setAction("gotit:$id").putExtra("page", id), activity = false),
      )
    } else {
      builder.addAction(
        0, "Got it",
        pi(base + 1, Intent(this, PageActionReceiver::class.java).setAction("gotit:$id").putExtra("page", id), activity = false),
      )
      builder.addAction(
        0, "On my way",
        pi(base + 2, PageCore.openIntent(this, hash, "On my way", id), activity = true),
      )
      // A page that carries a link opens it through OpenLinkActivity.
      val link = PageCore.ringLink(this, id)
      if (link != null)
        builder.addAction(
          0, "Open link",
          pi(base + 3, OpenLinkActivity.intent(this, id, PageCore.ringConv(this, id), link), activity = true),
        )
      else
        builder.addAction(
          0, "Open",
          pi(base + 3, PageCore.openIntent(this, hash, null, null, id), activity = true),
        )
    }
    // A multi-line body shows in full in the tray.
    if (alarm.body.contains('\n')) builder.setStyle(NotificationCompat.BigTextStyle().bigText(alarm.body))
    return builder.build()
  }

  /**
   * Launch the ring screen directly when the device is not interactive; a
   * blocked launch is ignored, the full-screen notification still stands.
   */
  private fun openRingScreen(alarm: NativeAlarm) {
    try {
      val pm = getSystemService(PowerManager::class.java)
      // A null PowerManager compares unequal to false, so the screen is not launched.
      if (pm?.isInteractive == false) startActivity(ringIntent(alarm))
    } catch (_: Exception) {}
  }

  /**
   * Play the chosen sound, falling through SoundPick's ladder on failure,
   * then start the vibration.
   */
  private fun startSound() {
    // The sound is shared: alarms joining an existing ring reuse what is already playing instead
    // of starting a second player.
    if (player != null || ringtone != null) return

    val pm = getSystemService(PowerManager::class.java)
    // 11 * 60 * 1000 = 660,000 ms, one minute past the 10-minute alarm window; the timeout lets
    // the lock release itself if stopAll never runs. A lock from an earlier start is released first.
    wake?.let { if (it.isHeld) it.release() }
    wake = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "padd:ring")
      ?.apply { acquire(11 * 60 * 1000L) }

    // Loud / quiet / silent for the kinds ringing now.
    val kinds = alarms.values.map { it.kind }
    val quiet = AlarmPlan.quietOf(kinds)        // loud / quiet / silent, from THIS PHONE
    if (quiet == "q") {
      // Fully silent phone. Nothing to play, nothing to fall back to.
      AlarmCore.setSoundError(this, null)
      vibrateNow()
      return
    }
    // getIdentifier returns 0 for an unknown name, and 0 is what marks "no chosen sound" for
    // SoundPick.
    val raw = chosen?.let { try { resources.getIdentifier(it, "raw", packageName) } catch (_: Exception) { 0 } } ?: 0

    // Each step returns null once sound has started, otherwise a reason string; a thrown exception
    // is turned into a reason by why() instead of escaping.
    val r = SoundPick.pick(hasChosen = raw != 0) { step ->
      try {
        when (step) {
          SoundPick.Kind.CHOSEN -> playPlayer { p ->
            resources.openRawResourceFd(raw).use {
              p.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
          }
          SoundPick.Kind.TONE -> playUri(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM))
          SoundPick.Kind.DEFAULT -> playUri(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
          SoundPick.Kind.PADD -> playPlayer { p ->
            resources.openRawResourceFd(R.raw.padd_alarm).use {
              p.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
          }
          SoundPick.Kind.RINGTONE -> playRingtone()
        }
      } catch (e: Exception) {
        why(e)
      }
    }
    // Record why nothing sounded, if so, so the ring screen can say so.
    AlarmCore.setSoundError(this, r.error)

    // Quiet turns the volume down; loud leaves it alone.
    if (quiet == "s") {
      // Only the MediaPlayer path is turned down here; a Ringtone keeps the stream volume.
      try { player?.setVolume(0.25f, 0.25f) } catch (_: Exception) {}
    }

    vibrateNow()
  }

  /** Start the repeating vibration pattern; stopping cancels it via vibrator?.cancel(). */
  private fun vibrateNow() {
    vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
      @Suppress("DEPRECATION")
      getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
    // Pulses of 300 ms separated by 150 ms pauses, then a 1000 ms rest; repeat index 0 loops the
    // whole 2200 ms cycle until cancelled.
    val pattern = longArrayOf(0, 300, 150, 300, 150, 300, 1000)
    try {
      vibrator?.vibrate(
        VibrationEffect.createWaveform(pattern, 0),
        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build(),
      )
    } catch (_: Exception) {}
  }

  /** The uniform attributes every sound path speaks through the ALARM stream. */
  private fun getAlarmAttrs() =
    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()

  /** Why a throw didn't play — recorded as the sound error. */
  private fun why(e: Exception): String = e.javaClass.simpleName.ifEmpty { "error" }

  /** Play a system-resolved uri; "none" when the device offers none. */
  private fun playUri(uri: Uri?): String? {
    // A device with no resolvable alarm uri reports "none" so the ladder moves on.
    uri ?: return "none"
    return playPlayer { p -> p.setDataSource(this, uri) }
  }

  /**
   * Shared MediaPlayer path — the sound sources differ only in WHERE the
   * data comes from, so that is a lambda. Loops until stopped; null on
   * success, else the failure reason.
   */
  private fun playPlayer(source: (MediaPlayer) -> Unit): String? {
    val p = MediaPlayer()
    return try {
      p.setAudioAttributes(getAlarmAttrs())
      source(p)
      // Looping is set before prepare and start so the sound repeats until stopAll stops it.
      p.isLooping = true
      p.prepare()
      p.start()
      // player is assigned only once playback is confirmed; a prepared player that is not playing
      // is released, so the next step in the ladder starts clean.
      if (p.isPlaying) { player = p; null } else { p.release(); "not playing" }
    } catch (e: Exception) {
      try { p.release() } catch (_: Exception) {}
      why(e)
    }
  }

  /**
   * The phone's own alarm tone as a Ringtone. API 28+ loops it until
   * stopped. Returns a failure reason or null.
   */
  private fun playRingtone(): String? {
    return try {
      // Prefer the set alarm tone; fall back to the default alarm, then the default ringtone.
      val uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM)
        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
      val r = RingtoneManager.getRingtone(this, uri) ?: return "none"
      r.audioAttributes = getAlarmAttrs()
      // Looping exists only from API 28; below that the tone plays once.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) r.isLooping = true
      r.play()
      // Kept even when isPlaying is false, so stopAll and onDestroy still stop it.
      ringtone = r
      if (r.isPlaying) null else "not playing"
    } catch (e: Exception) {
      why(e)
    }
  }

  /**
   * One alarm leaves the ring. The foreground notification moves to the
   * next alarm, and everything stops only when none is left. A missed one
   * is reported.
   */
  private fun end(id: String, missed: Boolean) {
    // end() can be reached both from a timer and from stop()/stopMissing(); the removal result
    // makes the second call a no-op.
    val a = alarms.remove(id) ?: return       // already ended — nothing twice
    order.remove(id)
    timeouts.remove(id)?.let { handler.removeCallbacks(it) }
    val manager = NotificationManagerCompat.from(this)

    // Move the foreground to the next alarm before cancelling this one's notification.
    if (order.isNotEmpty() && fgId == notifId(id)) {
      // The non-null assertion holds because alarms and order are always filled together in
      // onStartCommand and emptied together at the top of end(), so every id left in order still
      // has an entry in alarms.
      val next = alarms[order.first()]!!
      fgId = notifId(next.id)
      ServiceCompat.startForeground(
        this, fgId, ringNotification(next), serviceType(),
      )
    }

    // Runs after the foreground has moved; when this was the last alarm, stopAll below removes the
    // foreground notification.
    manager.cancel(notifId(id))
    if (missed) {
      // A missed page is handed to PageCore; a plain alarm posts its own
      // missed notification.
      if (a.kind == "page") {
        PageCore.rangOut(this, id)
      } else {
      // Repeated misses of the same alarm replace one notification rather than stacking.
      val nid = missedId(id)
      val open = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      val note = NotificationCompat.Builder(this, CH_MISSED)
        .setSmallIcon(R.drawable.ic_stat_padd)
        .setContentTitle("Missed alarm: ${a.title}").setContentText(a.body)
        .setContentIntent(pi(nid, open, activity = true)).setAutoCancel(true)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setPublicVersion(
          NotificationCompat.Builder(this, CH_MISSED)
            .setSmallIcon(R.drawable.ic_stat_padd)
            .setContentTitle(Brand.t("Missed Padd alarm")).build(),
        ).build()
      try { manager.notify(nid, note) } catch (_: SecurityException) {}
      }
    }

    if (order.isEmpty()) stopAll()
  }

  /** The last alarm left: silence all, release the wake lock, and quit. */
  private fun stopAll() {
    // Clears every pending timer at once; by the time stopAll runs no alarm remains that needs
    // one.
    handler.removeCallbacksAndMessages(null)
    timeouts.clear()
    try { player?.stop() } catch (_: Exception) {}
    player?.release(); player = null
    try { ringtone?.stop() } catch (_: Exception) {}
    ringtone = null
    vibrator?.cancel(); vibrator = null
    // isHeld is checked because the timed lock may already have expired, and releasing a lock that
    // is not held throws.
    wake?.let { if (it.isHeld) it.release() }; wake = null
    // Drop the foreground notification with the service.
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onDestroy() {
    // Only this instance clears the reference, so destroying an older service cannot null out a
    // newer one already set in onCreate.
    if (running === this) running = null
    handler.removeCallbacksAndMessages(null)
    player?.release(); player = null
    try { ringtone?.stop() } catch (_: Exception) {}
    ringtone = null
    vibrator?.cancel()
    wake?.let { if (it.isHeld) it.release() }
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    const val ACTION_RING = "com.talnezo.app.RING"
    const val EXTRA_IDS = "ids"
    const val EXTRA_SOUND = "sound"

    // The ringing alarms, missed alarms, and the low-importance info channel.
    const val CH_RING = "padd_alarm"
    const val CH_MISSED = "padd_missed"
    const val CH_INFO = "padd_info"

    // Silence windows, per alarm from the moment each joins the ring:
    private const val SILENCE_ALARM_MS = 10L * 60 * 1000   // an alarm rings for up to 10 minutes
    private const val SILENCE_TEST_MS = 60L * 1000         // a test stops itself after one minute

    // Pages have no snooze: they ring for 70 seconds.
    private const val PAGE_RING_MS = 70L * 1000    // the window a page rings for

    // The foreground id used when there is nothing to ring.
    private const val FG_IDLE = 7100

    /**
     * Read from other threads by getRinging, stop and stopMissing, so writes must be visible
     * without locking.
     */
    @Volatile private var running: RingService? = null

    /** The currently ringing alarm ids, copied from the running service. */
    fun getRinging(): List<String> = running?.let { it.order.toList() } ?: emptyList()

    /**
     * Stop one alarm now, on the service's handler thread. With no service
     * running, only a leftover notification can remain — clear it.
     */
    fun stop(c: Context, id: String) {
      val running = running
      // The instance is captured in a local so the posted block ends the alarm on that same
      // service even if running is cleared before it runs; posting keeps end() on the main looper,
      // where the timeouts also run.
      if (running != null) { running.handler.post { running.end(id, missed = false) }; return }
      NotificationManagerCompat.from(c).cancel(notifId(id))
    }

    /**
     * Stop every ringing alarm NOT in keep. Runs on the service's handler
     * thread and walks a snapshot because end() removes from order midway.
     */
    fun stopMissing(c: Context, keep: Set<String>) {
      val running = running ?: return
      running.handler.post {
        // Test alarms and urgent pages are never stopped this way: neither is in the web's list.
        running.order.filter { it !in keep && !it.startsWith("test@") && PagePlan.pageOfRing(it) == null }
          .forEach { running.end(it, missed = false) }
      }
    }

    /** The notification id of an alarm's ringing notification. */
    fun notifId(id: String): Int = 7200 + (id.hashCode() and 0x3FFF)

    /** Load a ringing alarm: pages through PageCore, everything else through AlarmCore. */
    fun lookup(c: Context, id: String): NativeAlarm? =
      if (PagePlan.pageOfRing(id) != null) PageCore.ringAlarm(c, id)
      else AlarmCore.find(c, id)

    /**
     * The id of an alarm's missed notification, distinct from notifId(id).
     * Keyed on alarmIdOf so every ring of the same alarm shares one.
     */
    fun missedId(id: String): Int = 23584 + (AlarmPlan.alarmIdOf(id).hashCode() and 0x3FFF)

    /** Create the notification channels. The ring channel is silent — the
     *  service plays the sound itself through the ALARM stream. */
    fun channels(c: Context) {
      val nm = c.getSystemService(NotificationManager::class.java) ?: return
      nm.createNotificationChannel(
        NotificationChannel(CH_RING, "Alarms", NotificationManager.IMPORTANCE_HIGH).apply {
          description = Brand.t("Padd alarms and reminders while they ring")
          setSound(null, null); enableVibration(false)
          lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        },
      )

      urgentChannel(c, nm)

      nm.createNotificationChannel(NotificationChannel(CH_MISSED, "Missed alarms", NotificationManager.IMPORTANCE_DEFAULT))
      nm.createNotificationChannel(NotificationChannel(CH_INFO, Brand.t("Padd"), NotificationManager.IMPORTANCE_LOW))
    }

    /**
     * The channel urgent pages ring on, chosen by PagePlan from whether DND
     * policy access is granted. Created if missing; the stale alternative is
     * deleted. Returns the channel id.
     */
    fun urgentChannel(c: Context,
      nm: NotificationManager = c.getSystemService(NotificationManager::class.java)!!): String {
      val dnd = dndAccess(c)
      val tier = PagePlan.urgentChannel(dnd)
      // Channel settings cannot be changed by the app once created, so an existing channel is left
      // exactly as it is.
      if (nm.getNotificationChannel(tier.id) == null) {
        nm.createNotificationChannel(NotificationChannel(tier.id, tier.name,
          if (tier.high) NotificationManager.IMPORTANCE_HIGH
          else NotificationManager.IMPORTANCE_DEFAULT).apply {
          description = "Urgent pages while they ring"
          if (!tier.sound) setSound(null, null)
          enableVibration(false)
          setBypassDnd(tier.bypassDnd)
          lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        })
      }
      // Errors from deleting the other tier's channel, present or not, are ignored.
      try { nm.deleteNotificationChannel(PagePlan.staleUrgentChannel(dnd)) }
      catch (_: Exception) {}
      return tier.id
    }

    /** Whether DND policy access is granted; any error counts as no access. */
    fun dndAccess(c: Context): Boolean = try {
      // Comparing with true turns a null manager into no access.
      c.getSystemService(NotificationManager::class.java)?.isNotificationPolicyAccessGranted == true
    } catch (_: Exception) { false }
  }
}
