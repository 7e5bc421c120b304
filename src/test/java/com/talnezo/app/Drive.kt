package com.talnezo.app

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * The host driver (README): starts MainActivity as the device would and plays the web page and
 * Android from FILE (-Ddrive=FILE), one JSON object a line. Not a test: surefire's default run
 * leaves it out; run it with `mvn test -Dtest=Drive -Ddrive=FILE`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSwController::class, Drive.PageWebView::class])
class Drive {
    /** The page's side of the WebView: Capacitor's answers and the plugins' probes. */
    @Implements(WebView::class)
    class PageWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            super.evaluateJavascript(script, callback)
            answer(script, callback)
        }
    }

    companion object {
        /** What the page is: FILE's "page" values. */
        var page = JSONObject()
        private val out = ArrayList<String>()
        private val waiting = HashMap<String, String>()
        private val listeners = HashMap<String, String>()
        private var next = 0

        fun print(o: JSONObject) { synchronized(out) { out += o.toString() }; println(o.toString()) }

        fun answer(script: String, callback: ValueCallback<String>?) {
            val native = Regex("^window\\.Capacitor\\.fromNative\\((.*)\\)$", RegexOption.DOT_MATCHES_ALL).find(script)
            if (native != null) { fromNative(JSONObject(native.groupValues[1])); return }
            val reply: String? = when {
                script.contains("typeof window.PaddPages") -> page.has("PaddPages").let { if (it && page.optBoolean("PaddPages")) "true" else "false" }
                script.startsWith("JSON.stringify([localStorage.getItem(") -> {
                    val store = page.optJSONObject("localStorage") ?: JSONObject()
                    val keys = Regex("localStorage\\.getItem\\('([^']*)'\\)").findAll(script).map { it.groupValues[1] }.toList()
                    JSONObject.quote(JSONArray(keys.map { if (store.has(it)) store.optString(it) else JSONObject.NULL }).toString())
                }
                else -> null
            }
            if (reply == null) print(JSONObject().put("js", script.take(300)))
            callback?.onReceiveValue(reply ?: "null")
        }

        private fun fromNative(d: JSONObject) {
            val id = d.optString("callbackId")
            val ev = listeners[id]
            val o = if (ev != null) JSONObject().put("event", ev).put("data", d.opt("data"))
                else JSONObject().put("call", waiting.remove(id) ?: (d.optString("pluginId") + "." + d.optString("methodName")))
                    .put("ok", d.optBoolean("success")).put(if (d.optBoolean("success")) "data" else "error",
                        if (d.optBoolean("success")) d.opt("data") ?: JSONObject() else d.opt("error"))
            print(o)
        }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val services = HashMap<String, ServiceController<out Service>>()

    private fun idle() { shadowOf(Looper.getMainLooper()).idle() }

    /** Android's part between steps: started services run, stopped ones end. */
    private fun android() {
        val sa = shadowOf(app)
        while (true) {
            val i = sa.nextStartedService ?: break
            val name = i.component?.className ?: continue
            val ctl = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, i).create()
            }
            ctl.withIntent(i).startCommand(0, 1)
        }
        while (true) {
            val i = sa.nextStoppedService ?: break
            services.remove(i.component?.className)?.destroy()
        }
        services.entries.removeAll { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    /** Runs the app's work for [ms] of real time, so threads and sockets can answer. */
    private fun settle(ms: Long, until: () -> Boolean = { false }) {
        val end = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < end) {
            idle(); android(); idle()
            if (until()) return
            Thread.sleep(20)
        }
    }

    private fun intentOf(o: JSONObject): Intent {
        val i = Intent(o.optString("action").ifEmpty { null })
        o.optString("class").takeIf { it.isNotEmpty() }?.let { i.component = ComponentName(app, it) }
        o.optString("data").takeIf { it.isNotEmpty() }?.let { i.data = android.net.Uri.parse(it) }
        o.optJSONObject("extras")?.let { e ->
            for (k in e.keys()) when (val v = e.get(k)) {
                is Boolean -> i.putExtra(k, v)
                is Int -> i.putExtra(k, v)
                is Long -> i.putExtra(k, v)
                is JSONArray -> i.putExtra(k, Array(v.length()) { v.optString(it) })
                else -> i.putExtra(k, v.toString())
            }
        }
        return i
    }

    /** Alarms due by now are delivered, as the system would. */
    private fun fireDue() {
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val now = System.currentTimeMillis()
        for (a in am.scheduledAlarms.toList()) {
            if (a.triggerAtTime > now) continue
            am.scheduledAlarms.remove(a)
            a.operation?.send()
        }
    }

    private fun notifications() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        for (n in nm.allNotifications) {
            val ex = n.extras
            print(JSONObject().put("notification", JSONObject()
                .put("channel", n.channelId)
                .put("title", ex.getCharSequence("android.title")?.toString())
                .put("text", ex.getCharSequence("android.text")?.toString())
                .put("actions", JSONArray((n.actions ?: emptyArray()).map { it.title.toString() }))
                .put("fullScreen", n.fullScreenIntent != null)))
        }
    }

    private fun pendingOf(o: JSONObject): JSONObject {
        // "$now+N" in FILE reads as the device's clock plus N ms.
        val s = Regex("\"\\\$now([+-]\\d+)?\"").replace(o.toString()) { m ->
            (System.currentTimeMillis() + (m.groupValues[1].ifEmpty { "0" }.toLong())).toString()
        }
        return JSONObject(s)
    }

    @Test
    fun drive() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "124.0.6367.0" })
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val act = ctl.get()
        val web = act.bridge.webView
        val bridge = shadowOf(web).getJavascriptInterface("androidBridge") as MessageHandler
        settle(200)
        print(JSONObject().put("started", "MainActivity").put("plugins", JSONArray(
            listOf("PaddAlarms", "PaddShare", "PaddGoogle", "PaddFiles", "PaddPages", "PaddMesh", "PaddBaby", "PaddLink")
                .filter { act.bridge.getPlugin(it) != null })))
        val file = System.getProperty("drive")?.takeIf { it.isNotEmpty() } ?: return
        for (line in File(file).readLines()) {
            if (line.isBlank() || line.trimStart().startsWith("#")) continue
            val o = pendingOf(JSONObject(line))
            when {
                o.has("page") -> {
                    page = o.getJSONObject("page")
                    page.optString("url").takeIf { it.isNotEmpty() }?.let { web.loadUrl(it) }
                    settle(100)
                }
                o.has("call") -> {
                    val (plugin, method) = o.getString("call").split('.', limit = 2)
                    val id = "d" + (++next)
                    waiting[id] = o.getString("call")
                    bridge.postMessage(JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                        .put("methodName", method).put("options", o.optJSONObject("data") ?: JSONObject()).toString())
                    settle(o.optLong("wait", 10_000)) { id !in waiting }
                    if (id in waiting) { waiting.remove(id); print(JSONObject().put("call", o.getString("call")).put("pending", true)) }
                }
                o.has("listen") -> {
                    val (plugin, event) = o.getString("listen").split('.', limit = 2)
                    val id = "l" + (++next)
                    listeners[id] = o.getString("listen")
                    bridge.postMessage(JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                        .put("methodName", "addListener").put("options", JSONObject().put("eventName", event)).toString())
                    settle(100)
                }
                o.has("broadcast") -> { app.sendBroadcast(intentOf(o.getJSONObject("broadcast"))); settle(o.optLong("wait", 300)) }
                o.has("intent") -> {
                    val d = o.getJSONObject("intent")
                    val i = intentOf(d)
                    when (d.optString("to", "service")) {
                        "activity" -> act.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        "main" -> ctl.newIntent(i)
                        else -> app.startService(i)
                    }
                    settle(o.optLong("wait", 300))
                }
                o.has("advance") -> {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(o.getLong("advance")))
                    fireDue()
                    settle(o.optLong("wait", 300))
                }
                o.has("wait") -> settle(o.getLong("wait"))
                o.has("notifications") -> { settle(50); notifications() }
                o.has("activity") -> {
                    settle(50)
                    val i = shadowOf(app).nextStartedActivity ?: shadowOf(act).nextStartedActivity
                    print(JSONObject().put("activity", if (i == null) JSONObject.NULL else JSONObject()
                        .put("action", i.action).put("class", i.component?.className).put("data", i.dataString)
                        .put("extras", JSONObject().apply { i.extras?.let { b: Bundle -> for (k in b.keySet()) put(k, b.get(k)?.toString()) } })))
                }
            }
        }
        settle(200)
    }
}
