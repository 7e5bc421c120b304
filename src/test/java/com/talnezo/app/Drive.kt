/*
 * Replays a script of JSON lines against a Robolectric-started MainActivity, with Host playing the
 * web page, Android's system services and other people on the server. Each line is first rewritten
 * by timed, then handled by the first branch whose key it has, so a line with several keys runs
 * only one action and a bare "wait" acts only when no other key is present. Every answer goes
 * through Host.print into Host.out, which later lines read back through "$last.k". A toast shown
 * since the last look is printed after each line, and a final settle lets queued work finish.
 */
package com.talnezo.app

import android.app.DownloadManager
import android.content.Intent
import android.view.WindowManager
import android.os.Bundle
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The host driver (README): starts MainActivity as the device would and plays the web page and
 * Android from FILE (-Ddrive=FILE), one JSON object a line. Not a test: surefire's default run
 * leaves it out; run it with `mvn test -Dtest=Drive -Ddrive=FILE`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSwController::class, Host.PageWebView::class])
class Drive {
    /** "$now+N" in FILE reads as the device's clock plus N ms; "$last.k" as k of the last answer that has it. */
    private fun timed(line: String, h: Host): JSONObject = JSONObject(Regex("\"\\\$now([+-]\\d+)?\"").replace(line) { m ->
        (System.currentTimeMillis() + m.groupValues[1].ifEmpty { "0" }.toLong()).toString()
    }.replace(Regex("\"\\\$last\\.(\\w+)\"")) { m ->
        val k = m.groupValues[1]
        // Searches the newest answer first and reads its "data" object when it has one, else the
        // answer itself. The lock is held because Host.print can append from other threads. A
        // string is re-quoted so the line stays valid JSON, and a missing key becomes null.
        synchronized(h.out) { h.out.asReversed().firstNotNullOfOrNull { (it.optJSONObject("data") ?: it).opt(k) } }
            .let { if (it is String) JSONObject.quote(it) else it.toString() }
    })

    @Test
    fun drive() {
        val h = Host().apply { echo = true }.start()
        val act = h.ctl.get()
        // Lists only the plugins the bridge registered, out of the eight names.
        h.print(JSONObject().put("started", "MainActivity").put("plugins", JSONArray(
            listOf("PaddAlarms", "PaddShare", "PaddGoogle", "PaddFiles", "PaddPages", "PaddMesh", "PaddBaby", "PaddLink")
                .filter { act.bridge.getPlugin(it) != null })))
        // Without -Ddrive, or with an empty value, the run ends after the startup line.
        val file = System.getProperty("drive")?.takeIf { it.isNotEmpty() } ?: return
        for (line in File(file).readLines()) {
            // Skips blank lines and lines whose first non-space character is #.
            if (line.isBlank() || line.trimStart().startsWith("#")) continue
            val o = timed(line, h)
            // A step settles 300 ms by default; "call" instead takes "wait" as its longest wait
            // for an answer, 10 s by default, and returns as soon as the answer arrives.
            val wait = o.optLong("wait", 300)
            when {
                o.has("page") -> h.open(o.getJSONObject("page"))
                o.has("call") -> h.call(o.getString("call"), o.optJSONObject("data") ?: JSONObject(), o.optLong("wait", 10_000))
                o.has("listen") -> h.listen(o.getString("listen"))
                o.has("broadcast") -> { h.app.sendBroadcast(h.intentOf(o.getJSONObject("broadcast"))); h.settle(wait) }
                o.has("intent") -> {
                    val d = o.getJSONObject("intent")
                    val i = h.intentOf(d)
                    // Without "to", the intent starts a service; "activity" prints the screen it
                    // opens, or a null screen, and "main" hands it to the running MainActivity.
                    when (d.optString("to", "service")) {
                        "activity" -> h.print(h.screen(i) ?: JSONObject().put("screen", JSONObject.NULL))
                        "main" -> h.ctl.newIntent(i)
                        else -> h.app.startService(i)
                    }
                    h.settle(wait)
                }
                o.has("advance") -> { h.advance(o.getLong("advance")); h.settle(wait) }
                // The short settle lets work that has just finished post its notifications before
                // they are listed.
                o.has("notifications") -> { h.settle(50); h.notifications().forEach { h.print(JSONObject().put("notification", it)) } }
                o.has("activity") -> {
                    h.settle(50)
                    // nextStartedActivity consumes the intent, so each started activity is
                    // reported only once.
                    val i = shadowOf(h.app).nextStartedActivity ?: shadowOf(act).nextStartedActivity
                    h.print(JSONObject().put("activity", if (i == null) JSONObject.NULL else JSONObject()
                        .put("action", i.action).put("class", i.component?.className).put("data", i.dataString)
                        .put("extras", JSONObject().apply { i.extras?.let { b: Bundle -> for (k in b.keySet()) put(k, b.get(k)?.toString()) } })))
                    // When the intent opens one of the app's screens, that screen runs too and its
                    // texts are printed.
                    i?.let { h.screen(it) }?.let { h.print(it) }
                }
                o.has("load") -> { h.load(o.getString("load")); h.settle(wait) }
                o.has("fetch") -> h.load(o.getString("fetch"), main = false)
                o.has("download") -> {
                    val d = o.getJSONObject("download")
                    val dm = shadowOf(h.app.getSystemService(DownloadManager::class.java))
                    val before = dm.requestCount
                    shadowOf(act.bridge.webView).downloadListener.onDownloadStart(d.getString("url"), "Mozilla/5.0 (Linux; Android 15)",
                        d.optString("disposition").ifEmpty { null }, d.optString("mime").ifEmpty { null }, d.optLong("length", -1))
                    // The request id is looked up only when the request count grew, as the highest
                    // id in 0..count that has a request.
                    val id = if (dm.requestCount == before) null else (0L..dm.requestCount.toLong()).lastOrNull { dm.getRequest(it) != null }
                    h.print(JSONObject().put("download", d.getString("url")).put("id", id ?: JSONObject.NULL))
                    // the system fetches it
                    id?.let { shadowOf(dm.getRequest(it)).status = DownloadManager.STATUS_SUCCESSFUL }
                    h.settle(wait)
                }
                o.has("shortcuts") -> h.print(JSONObject().put("shortcuts", h.shortcuts()))
                o.has("widget") -> h.print(h.widget(o.getString("widget")))
                o.has("secure") -> h.print(JSONObject().put("secure", act.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0))
                // A string value presses the button with that label; any other value only reads
                // the dialog.
                o.has("dialog") -> { h.settle(50); h.print(h.dialog(o.opt("dialog") as? String)); h.settle(wait) }
                o.has("bluetooth") -> { h.bluetooth(o.getBoolean("bluetooth")); h.settle(wait) }
                o.has("wifi") -> { h.wifi(o.getBoolean("wifi")); h.settle(wait) }
                o.has("aware") -> { h.aware(o.getBoolean("aware")); h.settle(wait) }
                o.has("settings") -> { h.settings(o.getJSONObject("settings")); h.settle(wait) }
                o.has("online") -> { h.online(o.getBoolean("online")); h.settle(wait) }
                // the outside world's part: another person or the web app talking to the server
                o.has("server") -> {
                    val r = o.getJSONObject("server")
                    // The request goes straight to the server through OkHttp, not through the app,
                    // with the cookie only when one is given.
                    val (code, body) = Host.fetch(r.optString("method", "GET"), r.getString("url"), r.optJSONObject("body")?.toString(), r.optString("cookie").ifEmpty { null })
                    // The body is printed as a JSON object when it parses, else as plain text.
                    h.print(JSONObject().put("server", r.getString("url")).put("status", code).put("body", try { JSONObject(body) } catch (_: Exception) { body }))
                }
                o.has("grant") -> { val g = o.getJSONArray("grant"); h.grant(Array(g.length()) { g.getString(it) }); h.settle(wait) }
                // Pausing and then resuming reruns what the activity does on resume.
                o.has("resume") -> { h.ctl.pause().resume(); h.settle(wait) }
                o.has("wait") -> h.settle(wait)
            }
            h.toasts()
        }
        h.settle(200)
    }
}
