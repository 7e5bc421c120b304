/*
 * Holds one incoming page-ring record and converts it to and from an org.json object. toJson
 * writes the fixed fields every time and adds sm, wk, via, ph and tm only when they hold a value,
 * while fromJson reads the same keys back with defaults for absent ones.
 */
package com.talnezo.app.pages

import org.json.JSONObject

/**
 * An incoming page-ring state.
 */
data class PageRing(
    val id:       String,
    val conv:     String,
    val from:     String,
    val firstAt:  Long,
    val done:       Boolean       = false,
    val acct:       String        = "",
    val av:         Int           = 0,
    val voiceMs:    Int           = 0,      // stored as "vm"
    val sm:         String        = "",     // omitted from JSON when empty
    val wk:         WrappedKey?   = null,
    val via:        String?       = null,
    val photo:      Boolean       = false,  // stored as "ph", only when set
    val tm:         Int           = 0       // omitted from JSON unless positive
) {
    /**
     * A record with tm of 0 and photo false carries neither a "tm" nor a "ph" key.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id",     id)
        .put("conv",   conv)
        .put("from",   from)
        .put("firstAt", firstAt)
        .put("done",     done)
        .put("acct",     acct)
        .put("av",       av)
        .put("vm",       voiceMs)
        .apply { if (sm.isNotEmpty()) put("sm", sm) }
        .apply { wk?.let { put("wk", it.toJson()) } }
        .apply { via?.let { put("via", it) } }
        .apply { if (photo) put("ph", true) }
        .apply { if (tm > 0) put("tm", tm) }

    companion object {
        fun fromJson(o: JSONObject): PageRing? {
            // A missing or empty "id" makes the function return null instead of building a ring.
            val id = o.optString("id", "").ifEmpty { return null }
            // Because "via" is checked with has, an absent key stays null while a present empty
            // string stays empty.
            return PageRing(
                id       = id,
                conv     = o.optString("conv", ""),
                from     = o.optString("from", ""),
                firstAt  = o.optLong("firstAt", 0L),
                done     = o.optBoolean("done", false),
                acct     = o.optString("acct", ""),
                av       = o.optInt("av", 0),
                voiceMs  = o.optInt("vm", 0),
                sm       = o.optString("sm", ""),
                wk       = WrappedKey.fromJson(o.optJSONObject("wk")),
                via      = if (o.has("via")) o.optString("via", "") else null,
                photo    = o.optBoolean("ph", false),
                tm       = o.optInt("tm", 0)
            )
        }
    }
}
