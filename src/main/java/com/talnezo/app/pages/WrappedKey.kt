package com.talnezo.app.pages

import org.json.JSONException
import org.json.JSONObject

/** A wrapped message key as it travels to and from the server. */
data class WrappedKey(val keyId: String, val epk: String, val iv: String, val ct: String) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject =
        JSONObject().put("key_id", keyId).put("epk", epk).put("iv", iv).put("ct", ct)

    companion object {
        /** null when the object is missing or any of its fields is empty. */
        fun fromJson(o: JSONObject?): WrappedKey? {
            if (o == null) return null
            val k = WrappedKey(o.optString("key_id", ""), o.optString("epk", ""),
                o.optString("iv", ""), o.optString("ct", ""))
            // All four fields are required; a partial key is returned as null, never built.
            return if (k.keyId.isEmpty() || k.epk.isEmpty() || k.iv.isEmpty() || k.ct.isEmpty()) null else k
        }
    }
}
