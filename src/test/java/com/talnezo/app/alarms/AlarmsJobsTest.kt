/*
 * Runs each PaddAlarms job through the running app. A list scheduled from the page arms system
 * alarms, the host clock is advanced until RingService lists the firing as ringing, and its
 * notification or ring screen is pressed. The results are read back through takeFired, takeActions
 * and the events. Further tests cover reports to a link, re-arming after a time change, the test
 * alarm and status. advance moves the host's clock, and settle waits for queued work, optionally
 * until a condition holds.
 */
package com.talnezo.app.alarms

import android.app.AlarmManager
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.talnezo.app.Host
import com.talnezo.app.R
import com.talnezo.app.ShadowSwController
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The PaddAlarms jobs, one each, from MainActivity's start. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSwController::class, Host.PageWebView::class])
class AlarmsJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private val h = Host().start()

    @After fun stop() = h.close()
    /**
     * This is a getter, so each read sees the current AlarmManager shadow.
     */
    private val am get() = shadowOf(h.app.getSystemService(AlarmManager::class.java))

    /** One alarm [inMs] from now, scheduled from the page; the wall clock is the host's, so a ring test uses one due within the second. */
    private fun schedule(inMs: Long, kind: String = "alarm"): String {
        // The id follows the "alarm@ISO time" form that snoozes and handled reports rely on.
        val at = System.currentTimeMillis() + inMs
        val id = "wake@" + AlarmPlan.iso(at)
        h.call("PaddAlarms.schedule", JSONObject().put("alarms", JSONArray().put(JSONObject()
            .put("id", id).put("atMs", at).put("title", "Wake").put("body", "Up").put("kind", kind))))
        return id
    }

    /**
     * Advancing one second makes a firing 900 ms away due, and then the test waits up to 2 s for
     * RingService to list it as ringing.
     */
    private fun ring(id: String) { h.advance(1_000); h.settle(2_000) { id in RingService.getRinging() } }

    @Test
    fun aScheduledListArmsTheAlarmAndTheReminder() {
        schedule(60_000)
        val alarms = am.scheduledAlarms
        // The alarm itself is armed as RTC_WAKEUP in the future.
        assertTrue(alarms.any { it.type == AlarmManager.RTC_WAKEUP && it.triggerAtTime > System.currentTimeMillis() })
        // An RTC alarm more than five days out is also armed, matching the reminder checked at the
        // end of the file.
        assertTrue(alarms.any { it.type == AlarmManager.RTC && it.triggerAtTime > System.currentTimeMillis() + 5L * 86_400_000 })
    }

    @Test
    fun aDueAlarmRingsWithItsActionsAndIsMissedAfterTheSilenceWindow() {
        h.listen("PaddAlarms.fired")
        val id = schedule(900)
        ring(id)
        val n = shadowOf(h.service(RingService::class.java)).lastForegroundNotification
        // A normal alarm offers exactly Done and a 10-minute snooze.
        assertEquals(listOf("Done", "Snooze 10 min"), n.actions.map { it.title.toString() })
        assertNotNull(n.fullScreenIntent)
        assertTrue(h.events("PaddAlarms.fired").isNotEmpty())
        // takeFired hands back the id of the firing that rang.
        assertEquals(listOf(id), h.call("PaddAlarms.takeFired").getJSONObject("data").getJSONArray("ids").let { a -> (0 until a.length()).map { a.getString(it) } })
        // the ring plays: no sound error for the ring screen
        assertNull(AlarmCore.soundError(h.app))
        // Past the ten-minute window plus a second, the ring stops and a missed-alarm notice is
        // posted.
        h.advance(10 * 60_000L + 1_000)
        h.settle(500)
        assertTrue(RingService.getRinging().isEmpty())
        assertTrue(h.notifications().any { it.optString("title") == "Missed alarm: Wake" })
    }

    @Test
    fun snoozeFromTheNotificationStopsTheRingQueuesTheActionAndTellsThePage() {
        h.listen("PaddAlarms.action")
        val id = schedule(900)
        ring(id)
        // Action 1 is the snooze button, and sending its PendingIntent acts as the press.
        shadowOf(h.service(RingService::class.java)).lastForegroundNotification.actions[1].actionIntent.send()
        h.settle(2_000) { RingService.getRinging().isEmpty() }
        val a = h.call("PaddAlarms.takeActions").getJSONObject("data").getJSONArray("actions").getJSONObject(0)
        assertEquals("snooze", a.getString("action"))
        // The snooze gets a new firing id built from "wake".
        assertTrue(a.getString("snoozeId").startsWith("wake@"))
        assertTrue(h.events("PaddAlarms.action").isNotEmpty())
    }

    @Test
    fun doneFromTheRingScreenStopsTheRing() {
        // The baby diaper kind relabels the Done button "Wet", and the reported action carries
        // baby "wet".
        val id = schedule(900, "baby:diaper:")
        ring(id)
        val screen = Robolectric.buildActivity(RingActivity::class.java, Intent(h.app, RingActivity::class.java).putExtra("id", id)).setup().get()
        assertEquals("Wake", screen.findViewById<TextView>(R.id.ring_title).text.toString())
        val wet = screen.findViewById<Button>(R.id.ring_done)
        assertEquals("Wet", wet.text.toString())
        wet.performClick()
        h.settle(2_000) { RingService.getRinging().isEmpty() }
        // Pressing finishes the ring screen once the ring has stopped.
        assertTrue(screen.isFinishing)
        assertEquals("wet", h.call("PaddAlarms.takeActions").getJSONObject("data").getJSONArray("actions").getJSONObject(0).getString("baby"))
    }

    @Test
    fun handledActionsAreReportedToTheLinkWithTheDeviceKeyAndKeptWhileItIsDown() {
        val link = h.call("PaddAlarms.setLink", JSONObject().put("url", "https://app.notes.example/api/alarms")).getJSONObject("data")
        // The device key is 64 characters long, and the stub stores reports under it.
        assertEquals(64, link.getString("key").length)
        val first = schedule(900)
        ring(first)
        // the link is down: the report is kept, and a pass where every post failed arms no retry
        h.call("PaddAlarms.handle", JSONObject().put("id", first).put("action", "done"))
        // The failed report stays queued.
        assertEquals(1, AlarmCore.handledOut(h.app).size)
        // No HandledRetryReceiver alarm is armed after a pass in which every post failed.
        assertTrue(am.scheduledAlarms.none { it.operation?.let { o -> shadowOf(o).savedIntent.component?.className } == HandledRetryReceiver::class.java.name })
        val srv = Host.serve()
        try {
            val second = schedule(900)
            ring(second)
            assertEquals(true, h.call("PaddAlarms.handle", JSONObject().put("id", second).put("action", "snooze").put("minutes", 5)).getBoolean("ok"))
            // With the stub up, the kept "done" and the new "snooze" both arrive, in that order.
            val got = JSONObject(Host.fetch("GET", "https://app.notes.example/_stub/state").second).getJSONObject("handled").getJSONArray(link.getString("key"))
            assertEquals(listOf("done", "snooze"), (0 until got.length()).map { got.getJSONObject(it).getString("action") })
            assertTrue(AlarmCore.handledOut(h.app).isEmpty())
        } finally { srv.stop() }
    }

    @Test
    fun bootAndTimeChangesRestoreTheArmedAlarm() {
        schedule(3_600_000)
        // Clearing the shadow stands in for alarms lost to a reboot or clock change, so a new
        // RTC_WAKEUP has to come from BootReceiver.
        am.scheduledAlarms.clear()
        h.app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED).setClass(h.app, BootReceiver::class.java))
        h.settle(300)
        assertTrue(am.scheduledAlarms.any { it.type == AlarmManager.RTC_WAKEUP })
    }

    @Test
    fun theTestAlarmRingsWithDoneOnly() {
        h.call("PaddAlarms.test")
        // the test alarm is 10 s away on the wall clock
        h.settle(9_500)
        // Moving the clock past 11 s makes the test alarm due.
        h.advance(11_000)
        h.settle(2_000) { RingService.getRinging().isNotEmpty() }
        val n = shadowOf(h.service(RingService::class.java)).lastForegroundNotification
        assertEquals("Padd test alarm: it works!", n.extras.getCharSequence("android.title").toString())
        // The test alarm offers only Done.
        assertEquals(listOf("Done"), n.actions.map { it.title.toString() })
    }

    @Test
    fun statusReportsWhatItReadsAndTheReminderAsksToOpenTheApp() {
        val s = h.call("PaddAlarms.status").getJSONObject("data")
        // Exact alarms read as not allowed here, and there is no sound error.
        assertEquals(false, s.getBoolean("exact"))
        assertNull(s.opt("soundError"))
        schedule(60_000)
        // Six days and a second later, the reminder armed at schedule time fires.
        h.advance(6L * 86_400_000 + 1_000)
        h.settle(500)
        assertTrue(h.notifications().any { it.optString("title") == "Open Padd to keep your alarms" })
    }
}
