/*
 * Plain JVM tests of the alarm rules. They check which firings are still pending or due given the
 * rung set and the late window, and how a snooze is timed and named. They also check how a plan
 * from the page replaces stored alarms, and which handled reports are queued, removed, pruned or
 * kept for retry.
 */
package com.talnezo.app.alarms

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules that scheduling, ringing and handled reports rest on. */
class AlarmRulesTest {
    /**
     * Builds an alarm with the title "t", an empty body and the given kind.
     */
    private fun a(id: String, at: Long, kind: String = "alarm") = NativeAlarm(id, at, "t", "", kind)

    @Test
    fun pendingSkipsRungAndLateAndOrdersByTrigger() {
        val now = 1_000_000_000L
        // "late" is one ms beyond LATE_MS overdue and is dropped, and "rung" is in the rung set.
        // "a" and "b" share a trigger, and "a" comes first although "b" is listed first.
        val list = listOf(a("b", now + 5_000), a("late", now - AlarmPlan.LATE_MS - 1), a("a", now + 5_000), a("rung", now))
        assertEquals(listOf("a", "b"), AlarmPlan.pending(list, now, setOf("rung")).map { it.id })
        // Neither remaining alarm has reached its trigger, so nothing is due.
        assertEquals(emptyList<String>(), AlarmPlan.due(list, now, setOf("rung")).map { it.id })
        assertEquals(now + 5_000, AlarmPlan.nextTrigger(list, now, setOf("rung")))
        // an overdue firing within the late window is armed a second from now
        assertEquals(now + 1_000, AlarmPlan.nextTrigger(listOf(a("x", now - 60_000)), now, emptySet()))
    }

    @Test
    fun snoozeMovesTheFiringAndChains() {
        // Firing ids are the alarm id, "@" and the UTC ISO time; this one fires at 90 s.
        val first = a("wake@1970-01-01T00:01:30Z", 90_000)
        // The base is the later of now and the firing, 100,500. Adding 1 minute gives 160,500, cut
        // to the whole second 160,000, which is 00:02:40.
        val s = AlarmPlan.snoozeOf(first, 100_500, 1)
        assertEquals("wake@1970-01-01T00:02:40Z", s.id)
        assertEquals(160_000L, s.atMs)
        // alarmId strips the time, so chained snoozes still belong to "wake".
        assertEquals("wake", s.alarmId)
        // With now at 0 the base is the firing at 160,000, and adding 5 minutes gives 460,000.
        assertEquals(460_000L, AlarmPlan.snoozeOf(s, 0, 5).atMs)
    }

    @Test
    fun webPlanReplacesButKeepsRingingTestsAndQueuedSnoozes() {
        val now = 10_000_000L
        val web = listOf(a("w", now + 1))
        val extras = listOf(a("t", now - 1_000, AlarmPlan.KIND_TEST), a("old", now - AlarmPlan.TEST_RING_MS - 1, AlarmPlan.KIND_TEST),
            a("s", now - 99_999_999), a("w", now + 2), a("gone", now))
        // The web's "w" replaces the stored one, and "t" is a test still inside TEST_RING_MS. "s"
        // is kept because its snooze is queued, while "old" and "gone" are dropped. Web entries
        // come first.
        assertEquals(listOf("w", "t", "s"), AlarmPlan.replace(web, extras, setOf("s"), now).map { it.id })
        // JSON round-trips keep baby kinds, and text that is not JSON parses to an empty list.
        val back = AlarmPlan.parseList(AlarmPlan.listJson(web + a("k", now, "baby:x:q")))
        assertEquals(listOf("w", "k"), back.map { it.id })
        assertEquals(AlarmPlan.parseList("not json"), emptyList<NativeAlarm>())
        // With baby kinds, an agreed third part wins, "s" beats "q", and any non-baby kind gives
        // "".
        assertEquals("q", AlarmPlan.quietOf(listOf("baby:x:q", "baby:y:q")))
        assertEquals("s", AlarmPlan.quietOf(listOf("baby:x:q", "baby:y:s")))
        assertEquals("", AlarmPlan.quietOf(listOf("baby:x:q", "alarm")))
    }

    @Test
    fun handledQueueKeepsOnlyRealActionsAndDropsWhatWasSent() {
        // An id without "@" yields no entry, and neither does the action "open".
        assertNull(HandledPlan.entry("x", "done", 0, 1))
        assertNull(HandledPlan.entry("x@1970-01-01T00:00:01Z", "open", 0, 1))
        val e = HandledPlan.entry("x@1970-01-01T00:00:01Z", "snooze", 10, 5)!!
        val later = HandledPlan.entry("y@1970-01-01T00:00:01Z", "done", 10, 6)!!
        // A done entry reports 0 minutes even though 10 were passed.
        assertEquals(0, later.getInt("minutes"))
        // Adding the same entry twice leaves a single copy.
        var out = HandledPlan.add(HandledPlan.add(JSONArray(), e, 10), e, 10)
        assertEquals(1, out.length())
        out = HandledPlan.add(out, later, 10)
        // without removes the entries already sent, leaving only the later one.
        assertEquals(listOf(later.toString()), HandledPlan.objs(HandledPlan.without(out, listOf(e))).map { it.toString() })
        // Pruning far enough past KEEP_MS empties the queue.
        assertEquals(0, HandledPlan.prune(out, 5 + HandledPlan.KEEP_MS + 1).length())
        // Results 0, 429 and 503 keep an entry for retry, while 200 and 401 drop it.
        assertTrue(HandledPlan.keep(0) && HandledPlan.keep(429) && HandledPlan.keep(503))
        assertFalse(HandledPlan.keep(200) || HandledPlan.keep(401))
        assertEquals(64, HandledPlan.newDeviceKey().length)
    }
}
