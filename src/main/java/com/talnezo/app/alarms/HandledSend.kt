package com.talnezo.app.alarms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends the queued handled items to the server and arms a later pass once a pass made progress.
 */
object HandledSend {

    private const val RETRY_MS = 3 * 60 * 1000L
    private const val REQ_RETRY = 4

    /**
     * @param retry arm another pass after at least one item went through.
     */
    fun send(c: Context, retry: Boolean = true, done: (() -> Unit)? = null) {
        // The worker thread keeps only the application context, not the caller's context.
        val app = c.applicationContext
        Thread {
            // Any failure is swallowed, and done still runs, on the worker thread.
            try { flush(app, retry) } catch (_: Exception) {} finally { done?.invoke() }
        }.start()
    }

    // One pass at a time: passes started together would post the same entries twice.
    @Synchronized
    private fun flush(c: Context, retry: Boolean) {
        val link = AlarmCore.link(c) ?: return
        val items = AlarmCore.handledOut(c)
        if (items.isEmpty()) return  // nothing to send => no retry PendingIntent armed
        // The items that are settled: sent, or refused for good.
        val done = items.filterNot {
            HandledPlan.keep(post("${link.url}/handled", link.deviceKey, HandledPlan.body(link.key, it)))
        }
        AlarmCore.handledSent(c, done)
        // Only a pass where at least one item went through, with items left, arms another, so a
        // pass where every post fails stops retrying.
        if (retry && done.isNotEmpty() && done.size < items.size) {
            val am = c.getSystemService(AlarmManager::class.java)
            if (am != null) {
                // The fixed request code plus FLAG_UPDATE_CURRENT makes re-arming replace the
                // pending retry instead of adding another.
                val pi = PendingIntent.getBroadcast(c, REQ_RETRY,
                    Intent(c, HandledRetryReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_MS, pi)
            }
        }
    }

    private fun post(url: String, deviceKey: String, body: String): Int {
        var con: HttpURLConnection? = null
        return try {
            con = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5000
                readTimeout = 5000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $deviceKey")
            }
            con.outputStream.use { it.write(body.toByteArray()) }
            // Any exception yields 0, which is passed to HandledPlan.keep like a status.
            con.responseCode
        } catch (e: Exception) { 0 } finally { con?.disconnect() }
    }
}
