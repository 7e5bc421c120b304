package com.talnezo.app.mesh

import android.content.Context
import org.json.JSONObject

object MeshVanish {
    /** Clears the sealed meta of every entry with this id in "got" and "mine"
     *  and marks it gone. Returns how many entries it touched. */
    fun wipe(o: JSONObject, id: String): Int {
        var n = 0
        for (k in listOf("got", "mine")) {
            val a = o.optJSONArray(k) ?: continue
            for (i in 0 until a.length()) {
                val env = a.optJSONObject(i) ?: continue
                // Every matching entry in both arrays is wiped, and each one is counted.
                if (env.optString("id") != id) continue
                // An entry without a body is still marked gone and counted.
                env.optJSONObject("body")?.put("sealed_meta", "")
                env.put("gone", true)
                n++
            }
        }
        return n
    }

    /** Vanish one entry: wipe it in the store, then drop its media. */
    fun vanish(c: Context, id: String) {
        val s = MeshStore.get(c)
        // The count from wipe is discarded here.
        s.edit { wipe(it, id) }
        // ...and the stored media.
        s.dropMedia(id)
    }
}
