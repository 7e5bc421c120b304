// Stand-in for Firebase Cloud Messaging's client (firebase-messaging): Google's push service is
// not on this machine. The registration token is minted on the device and kept in its prefs, and
// the app's messaging service hears it through onNewToken; a push reaches that service as an
// intent (action com.google.firebase.MESSAGING_EVENT) whose extras are the message's data, as the
// push server would deliver it. Task is the real play-services-tasks.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.security.SecureRandom

class FirebaseMessaging private constructor(private val app: FirebaseApp) {
    /** The device's token, minted on first ask. */
    val token: Task<String>
        get() {
            val c = app.applicationContext
            val p = c.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)
            p.getString("token", null)?.let { return Tasks.forResult(it) }
            val t = ByteArray(32).also { SecureRandom().nextBytes(it) }
                .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
            p.edit().putString("token", t).commit()
            // Told to the app's messaging service, as Firebase does with a fresh token.
            val i = Intent(ACTION).setPackage(c.packageName).putExtra(EXTRA_TOKEN, t)
            c.packageManager.queryIntentServices(i, 0).firstOrNull()?.serviceInfo?.let {
                c.startService(i.setClassName(it.packageName, it.name))
            }
            return Tasks.forResult(t)
        }

    companion object {
        const val ACTION = "com.google.firebase.MESSAGING_EVENT"
        const val EXTRA_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"

        @JvmStatic
        fun getInstance(): FirebaseMessaging =
            FirebaseMessaging(FirebaseApp.defaultOrNull() ?: throw IllegalStateException("Default FirebaseApp is not initialized"))
    }
}

/** A push: its data map, from the delivering intent's extras. */
class RemoteMessage(val data: Map<String, String>)

/** The app's push entry: a token arrives in onNewToken, a message in onMessageReceived (on a worker thread). */
abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        Thread {
            try {
                val token = extras?.getString(FirebaseMessaging.EXTRA_TOKEN)
                if (token != null) onNewToken(token)
                else onMessageReceived(RemoteMessage(extras?.keySet()?.associateWith { extras.get(it)?.toString() ?: "" } ?: emptyMap()))
            } finally { stopSelf(startId) }
        }.start()
        return START_NOT_STICKY
    }
}
