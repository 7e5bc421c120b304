/*
 * Holds one scheduled alarm as an immutable value and converts it to and from JSON with org.json.
 * fromJson rejects entries without an id or a positive time, and uses DEFAULT_SNOOZE when snooze
 * choices are absent or all filtered out.
 */
package com.talnezo.app.alarms

import com.talnezo.app.Brand
import org.json.JSONArray
import org.json.JSONObject

/** One armed alarm; [alarmId] is derived from [id] via [AlarmPlan.alarmIdOf]. */
data class NativeAlarm(
    val id: String,
    val atMs: Long,
    val title: String,
    val body: String,
    val kind: String,
    val snoozeChoices: List<Int> = DEFAULT_SNOOZE,
) {
    val alarmId: String get() = AlarmPlan.alarmIdOf(id)
    val isTest: Boolean get() = kind == AlarmPlan.KIND_TEST

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("atMs", atMs).put("title", title).put("body", body)
        .put("kind", kind).put("snoozeChoices", JSONArray(snoozeChoices))

    companion object {
        val DEFAULT_SNOOZE = listOf(5, 10, 30, 60)

        fun fromJson(o: JSONObject): NativeAlarm? {
            val id = o.optString("id", ""); val atMs = o.optLong("atMs", -1)
            // A missing atMs reads as -1, so it fails the positive check just like an explicit 0.
            if (id.isEmpty() || atMs <= 0) return null
            val arr = o.optJSONArray("snoozeChoices")
            // Minutes outside 1..1440 are dropped, so [0, 15, 2000] keeps only [15]; a non-numeric
            // entry reads as 0 through optInt and is dropped too.
            val choices = if (arr == null) DEFAULT_SNOOZE else
                (0 until arr.length()).map { arr.optInt(it) }.filter { it in 1..1440 }
            return NativeAlarm(id, atMs, o.optString("title", Brand.t("Padd alarm")),
                o.optString("body", ""), o.optString("kind", "alarm"),
                if (choices.isEmpty()) DEFAULT_SNOOZE else choices)
        }
    }
}
