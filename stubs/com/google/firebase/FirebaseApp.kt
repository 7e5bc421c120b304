// Stand-in for Firebase's FirebaseApp (firebase-common): Google's push service is not on this
// machine. The default app exists once asked for with a context, as FirebaseInitProvider would
// make it at start. Only what the app calls.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        @Volatile private var default: FirebaseApp? = null

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = listOf(
            default ?: synchronized(this) { default ?: FirebaseApp(context.applicationContext).also { default = it } },
        )

        internal fun defaultOrNull(): FirebaseApp? = default
    }
}
