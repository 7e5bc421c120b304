package com.talnezo.app.alarms

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

// The alarm engine's pure logic — no Android, no Context, no clock: every
// function takes "now" as an argument.
object AlarmPlan {
	// A firing older than this is skipped, never replayed.
	const val LATE_MS = 10 * 60 * 1000L

	const val REMIND_AFTER_MS = 6L * 24 * 60 * 60 * 1000

	const val RING_MS = 10 * 60 * 1000L

	// The test alarm: fires TEST_DELAY_MS after it is queued and stays in
	// the plan for TEST_RING_MS past its trigger.
	const val TEST_DELAY_MS = 10L * 1000
	const val TEST_RING_MS = 60L * 1000
	const val KIND_TEST = "test"

	/**
	 * Only exactly three colon-separated parts headed by "baby" match. "baby:a:q" gives ("a",
	 * "q"), while "baby:a:b:c" has four parts and gives null.
	 */
	fun babyOf(kind: String): Pair<String, String>? {
		val parts = kind.split(':')
		return if (parts.size == 3 && parts[0] == "baby") parts[1] to parts[2] else null
	}

	// The quiet value a ringing group should be suppressed under:
	// all quiet → "q", all quiet or soft → "s", otherwise loud ("").
	fun quietOf(kinds: Collection<String>): String {
		// Needed because all() is true on an empty list. Without this, an empty group would come
		// out as "q".
		if (kinds.isEmpty()) return ""
		val qs = kinds.map { babyOf(it)?.second ?: "" }
		if (qs.all { it == "q" }) return "q"
		if (qs.all { it == "s" || it == "q" }) return "s"
		return ""
	}

	// Scheduled ids carry the occurrence as an '@' suffix; these split the
	// alarm id and the occurrence apart.
	fun alarmIdOf(id: String): String {
		// The last '@' splits, so "x@y@t" gives alarm "x@y". An id starting with '@' (at == 0)
		// counts as having no occurrence.
		val at = id.lastIndexOf('@')
		return if (at > 0) id.substring(0, at) else id
	}

	fun effOf(id: String): String {
		val at = id.lastIndexOf('@')
		return if (at > 0) id.substring(at + 1) else ""
	}

	// Whole seconds, UTC.
	fun iso(ms: Long): String =
		Instant.ofEpochMilli((ms / 1000) * 1000).toString()

	// The actionable plan: firings not yet rung and not past the late rule.
	// Sorted so the nearest trigger is first, id as tie-break.
	fun pending(list: List<NativeAlarm>, nowMs: Long, rung: Set<String>): List<NativeAlarm> =
		list.filter { !rung.contains(it.id) && it.atMs >= nowMs - LATE_MS }
			.sortedWith(compareBy({ it.atMs }, { it.id }))

	// Firings to ring now: trigger due within the next second.
	fun due(list: List<NativeAlarm>, nowMs: Long, rung: Set<String>): List<NativeAlarm> =
		pending(list, nowMs, rung).filter { it.atMs <= nowMs + 1_000 }

	// The next exact alarm to arm, or null when nothing is pending.
	fun nextTrigger(list: List<NativeAlarm>, nowMs: Long, rung: Set<String>): Long? =
		pending(list, nowMs, rung).firstOrNull()?.let { maxOf(it.atMs, nowMs + 1_000) }

	// Keep only rung ids that still exist in the plan.
	fun pruneRung(rung: Set<String>, list: List<NativeAlarm>): Set<String> {
		val ids = list.map { it.id }.toSet()
		return rung.filter { it in ids }.toSet()
	}

	// A snooze is the same firing moved later: minutes after the later of
	// the press and the current occurrence, on a whole second.
	fun snoozeOf(a: NativeAlarm, atPressMs: Long, minutes: Int): NativeAlarm {
		// An empty or unparseable occurrence falls back to atMs.
		val currentAt = try {
			Instant.parse(effOf(a.id)).toEpochMilli()
		} catch (e: Exception) {
			a.atMs
		}
		// Snoozing before the occurrence starts from the occurrence, not the press. Press 100_500,
		// occurrence 90_000, 1 minute gives 160_500, floored to 160_000.
		val at = maxOf(atPressMs, currentAt) + minutes * 60_000L
		val whole = (at / 1_000) * 1_000
		// The suffix is iso(whole), so effOf on the new id parses back to atMs and a further
		// snooze chains from it.
		return a.copy(id = "${alarmIdOf(a.id)}@${iso(whole)}", atMs = whole)
	}

	// The web plan replaces the current one. Test alarms still within their
	// ring window and queued snoozes survive, unless the web plan carries
	// the same id.
	fun replace(
		web: List<NativeAlarm>,
		extras: List<NativeAlarm>,
		queuedSnoozeIds: Set<String>,
		nowMs: Long,
	): List<NativeAlarm> {
		// Tests are kept until TEST_RING_MS past their trigger. Queued snoozes are kept whatever
		// their time.
		val local = extras.filter {
			(it.isTest && it.atMs >= nowMs - TEST_RING_MS) ||
				it.id in queuedSnoozeIds
		}
		val ids = web.map { it.id }.toSet()
		// On a shared id the web entry wins. Duplicates within web itself are kept.
		return web + local.filter { it.id !in ids }
	}

	// Restores a stored plan JSON with the same late-rule cut.
	fun restore(json: String?, nowMs: Long): List<NativeAlarm> =
		parseList(json).filter { it.atMs >= nowMs - LATE_MS }

	fun parseList(json: String?): List<NativeAlarm> {
		if (json.isNullOrBlank()) return emptyList()
		// Malformed JSON yields an empty plan instead of throwing. Elements that are not objects
		// are dropped.
		return try {
			val a = JSONArray(json)
			(0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { NativeAlarm.fromJson(it) } }
		} catch (e: Exception) {
			emptyList()
		}
	}

	fun listJson(list: List<NativeAlarm>): String =
		JSONArray().apply { list.forEach { put(it.toJson()) } }.toString()
}
