package com.talnezo.app.pages

import android.content.Context
import android.util.Base64

/** The account's page key and the guest key, kept in the app's private prefs. */
object PageKey {
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("padd_page_key", Context.MODE_PRIVATE)

    fun save(c: Context, k: PageSeal.Key) {
        prefs(c).edit().putString("account", k.account).putString("kid", k.kid)
            .putString("d", Base64.encodeToString(k.d, Base64.NO_WRAP)).commit()
    }

    fun load(c: Context): PageSeal.Key? {
        val p = prefs(c)
        val account = p.getString("account", null) ?: return null
        val d = p.getString("d", null)?.let { Base64.decode(it, Base64.NO_WRAP) } ?: return null
        return PageSeal.Key(account, p.getString("kid", "") ?: "", d)
    }

    fun forget(c: Context) {
        prefs(c).edit().remove("account").remove("kid").remove("d").commit()
    }

    /** The guest key as its JWK JSON (d, x, y). */
    fun loadGuest(c: Context): String? = prefs(c).getString("guest", null)

    fun saveGuest(c: Context, jwk: String) {
        prefs(c).edit().putString("guest", jwk).commit()
    }

    fun forgetGuest(c: Context) {
        prefs(c).edit().remove("guest").commit()
    }
}
