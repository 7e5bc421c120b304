package com.talnezo.app.alarms

import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

// The queue of real ring actions (done/snooze pressed on a notification)
// waiting to be sent.
object HandledPlan {
	const val KEEP_MS = 24L * 60 * 60 * 1000
	const val MAX_OUT = 20

	/**
	 * Whole-second UTC with "Z" only, matching AlarmPlan.iso output. A fractional-second eff is
	 * rejected.
	 */
	private val ISO = Regex("""^\d{4}-\d\d-\d\dT\d\d:\d\d:\d\dZ$""")
	/**
	 * 1–64 characters and no '@', so an alarm id that held its own '@' is refused.
	 */
	private val ALARM_ID = Regex("""^[A-Za-z0-9_.:-]{1,64}$""")

	// One entry from a real ring action, or null when the action must not
	// persist (unparseable firing, bad alarm id, or not done/snooze).
	// minutes is meaningful only for snooze; done carries 0 in this field.
	fun entry(firingId: String, action: String, minutes: Int, atMs: Long): JSONObject? {
		val id = AlarmPlan.alarmIdOf(firingId)
		val eff = AlarmPlan.effOf(firingId)
		// An id without an '@' suffix gives eff "", which fails ISO, so it never persists.
		if (!ALARM_ID.matches(id) || !ISO.matches(eff)) return null
		if (action != "done" && action != "snooze") return null
		return JSONObject().put("id", id).put("eff", eff).put("action", action)
			.put("minutes", if (action == "snooze") minutes else 0).put("at", atMs)
	}

	// Drop an identical (id, eff, action, at) entry before appending, then
	// prune.
	fun add(out: JSONArray, e: JSONObject, nowMs: Long): JSONArray {
		// A replaced entry moves to the end and counts as newest for the MAX_OUT cap.
		val kept = objs(out).filterNot { same(it, e) } + e
		return prune(JSONArray(kept), nowMs)
	}

	// Drop entries older than KEEP_MS, judged off `at`, and cap at the
	// newest MAX_OUT.
	fun prune(out: JSONArray, nowMs: Long): JSONArray {
		// A missing "at" reads as 0, so the entry is dropped. An "at" in the future is kept.
		val kept = objs(out).filter { nowMs - it.optLong("at") < KEEP_MS }
		// The cap follows array order, not the "at" values.
		return JSONArray(kept.takeLast(MAX_OUT))
	}

	// Remove exactly the entries that were sent. Entries appended while the
	// send was in flight are a different (id, eff, action, at) and survive.
	fun without(out: JSONArray, sent: List<JSONObject>): JSONArray {
		// Matching ignores "minutes", so the same press with another value still counts as sent.
		val kept = objs(out).filterNot { o -> sent.any { same(it, o) } }
		return JSONArray(kept)
	}

	private fun same(a: JSONObject, b: JSONObject): Boolean =
		a.optString("id") == b.optString("id") &&
			a.optString("eff") == b.optString("eff") &&
			a.optString("action") == b.optString("action") &&
			a.optLong("at") == b.optLong("at")

	fun objs(a: JSONArray): List<JSONObject> =
		(0 until a.length()).mapNotNull { a.optJSONObject(it) }

	// The entry plus the key, compact JSON, key last.
	fun body(key: String, e: JSONObject): String =
		JSONObject(e.toString()).put("key", key).toString()

	/**
	 * Each byte becomes exactly two lowercase hex digits, with negatives taken unsigned: -1 gives
	 * "ff".
	 */
	fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

	fun sha256Hex(s: String): String =
		hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)))

	// 32 bytes of CSPRNG → 64 hex chars.
	fun newDeviceKey(r: SecureRandom = SecureRandom()): String =
		ByteArray(32).also { r.nextBytes(it) }.let(::hex)

	// Keep on transport failure (0), 429, and 5xx; drop on anything else.
	fun keep(status: Int): Boolean = status == 0 || status == 429 || status >= 500
}
