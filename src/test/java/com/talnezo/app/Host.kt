package com.talnezo.app

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.aware.WifiAwareManager
import android.os.Binder
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.ShadowWifiAwareManager
import stubhost.ServiceHost

/**
 * The host's part, as the driver and the tests play it: MainActivity started as the device
 * would, calls sent as the page's JS sends them (a message to Capacitor's MessageHandler), the
 * page's answers to the plugins' probes, started services run, due alarms fired.
 * Use with @Config(shadows = [ShadowSwController::class, Host.PageWebView::class]).
 */
class Host {
    /** The page's side of the WebView: Capacitor's answers and the plugins' probes. */
    @Implements(WebView::class)
    class PageWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            super.evaluateJavascript(script, callback)
            current?.answer(script, callback)
        }
    }

    /** What the page is: "PaddPages" present, "localStorage" values, "url". */
    var page = JSONObject()
    /** Everything printed: responses, events, notifications, probes nobody answered. */
    val out = ArrayList<JSONObject>()
    var echo = false
    private val waiting = HashMap<String, String>()
    private val results = HashMap<String, JSONObject>()
    private val listeners = HashMap<String, String>()
    private var next = 0
    val app: Application = RuntimeEnvironment.getApplication()
    private val services = HashMap<String, ServiceController<out Service>>()
    lateinit var ctl: ActivityController<MainActivity>
    private lateinit var bridge: MessageHandler

    fun print(o: JSONObject) { synchronized(out) { out += o }; if (echo) println(o.toString()) }

    fun answer(script: String, callback: ValueCallback<String>?) {
        val native = Regex("^window\\.Capacitor\\.fromNative\\((.*)\\)$", RegexOption.DOT_MATCHES_ALL).find(script)
        if (native != null) { fromNative(JSONObject(native.groupValues[1])); return }
        val reply: String? = when {
            script.contains("typeof window.PaddPages") -> if (page.optBoolean("PaddPages")) "true" else "false"
            script.startsWith("JSON.stringify([localStorage.getItem(") -> {
                val store = page.optJSONObject("localStorage") ?: JSONObject()
                val keys = Regex("localStorage\\.getItem\\('([^']*)'\\)").findAll(script).map { it.groupValues[1] }.toList()
                JSONObject.quote(JSONArray(keys.map { if (store.has(it)) store.optString(it) else JSONObject.NULL }).toString())
            }
            else -> null
        }
        if (reply == null) print(JSONObject().put("js", script))
        callback?.onReceiveValue(reply ?: "null")
    }

    private fun fromNative(d: JSONObject) {
        val id = d.optString("callbackId")
        val ev = listeners[id]
        val ok = d.optBoolean("success")
        val o = if (ev != null) JSONObject().put("event", ev).put("data", d.opt("data"))
            else JSONObject().put("call", waiting.remove(id) ?: (d.optString("pluginId") + "." + d.optString("methodName")))
                .put("ok", ok).put(if (ok) "data" else "error", if (ok) d.opt("data") ?: JSONObject() else d.opt("error"))
        if (ev == null) results[id] = o
        print(o)
    }

    fun start(): Host {
        current = this
        newProcess()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "124.0.6367.0" })
        // Robolectric's Wi-Fi Aware has no data paths: the phone's Wi-Fi Aware is off unless a
        // test turns it on (aware), and the mesh runs over Nearby.
        shadowOf(app.getSystemService(WifiAwareManager::class.java)).setAvailable(false)
        // Bluetooth is on, as on a phone; the Nearby stand-in is its radio.
        shadowOf(app.getSystemService(android.bluetooth.BluetoothManager::class.java).adapter).setEnabled(true)
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        bridge = shadowOf(ctl.get().bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        settle(200)
        return this
    }

    /** The page as FILE's "page" says: its URL, its sign-in cookie, what its JS has. */
    fun open(p: JSONObject) {
        page = p
        val url = page.optString("url")
        if (url.isNotEmpty()) {
            page.optString("cookie").takeIf { it.isNotEmpty() }?.let { android.webkit.CookieManager.getInstance().setCookie(url, it) }
            ctl.get().bridge.webView.loadUrl(url)
        }
        settle(100)
    }

    private fun idle() { shadowOf(Looper.getMainLooper()).idle() }

    /** Android's part between steps: started services run, stopped ones end. */
    fun android() {
        val sa = shadowOf(app)
        while (true) {
            val i = sa.nextStartedService ?: break
            val name = i.component?.className ?: continue
            val c = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, i).create()
            }
            c.withIntent(i).startCommand(0, 1)
        }
        while (true) {
            val i = sa.nextStoppedService ?: break
            services.remove(i.component?.className)?.destroy()
        }
        services.entries.removeAll { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    fun service(cls: Class<*>): Service? = services[cls.name]?.get()

    /** The app ends: its services and activity are destroyed, so nothing runs on into the next start. */
    fun close() {
        services.values.forEach { try { it.destroy() } catch (_: Exception) {} }
        services.clear()
        try { ctl.pause().stop().destroy() } catch (_: Exception) {}
        if (current === this) current = null
    }

    /** Runs the app's work for [ms] of real time, so threads and sockets can answer. */
    fun settle(ms: Long, until: () -> Boolean = { false }) {
        val end = System.nanoTime() + ms * 1_000_000
        var at = System.nanoTime()
        while (System.nanoTime() < end) {
            // The device's clock keeps up with the real time that passed, so delayed work comes due.
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - at)); at = now
            android(); idle()
            if (until()) return
            Thread.sleep(20)
        }
    }

    /** A plugin call as the page sends it; its result or error, or "pending" after [wait] ms. */
    fun call(name: String, data: JSONObject = JSONObject(), wait: Long = 10_000): JSONObject {
        val (plugin, method) = name.split('.', limit = 2)
        val id = "d" + (++next)
        waiting[id] = name
        bridge.postMessage(JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", data).toString())
        settle(wait) { id in results }
        return results.remove(id) ?: JSONObject().put("call", name).put("pending", true).also { waiting.remove(id); print(it) }
    }

    fun listen(name: String) {
        val (plugin, event) = name.split('.', limit = 2)
        val id = "l" + (++next)
        listeners[id] = name
        bridge.postMessage(JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", "addListener").put("options", JSONObject().put("eventName", event)).toString())
        settle(100)
    }

    fun events(name: String): List<JSONObject> = synchronized(out) { out.filter { it.optString("event") == name }.map { it.optJSONObject("data") ?: JSONObject() } }

    fun intentOf(o: JSONObject): Intent {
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

    /** How far the device's timers were moved past the wall clock. */
    private var skew = 0L

    /**
     * Moves the device's timers on by [ms] and delivers the alarms due by then, as the system
     * would. The wall clock (System.currentTimeMillis) is the host's own and does not move.
     */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        skew += ms
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val now = System.currentTimeMillis() + skew
        for (a in am.scheduledAlarms.toList()) {
            if (a.triggerAtTime > now) continue
            am.scheduledAlarms.remove(a)
            a.operation?.send()
        }
    }

    /** The phone's network: validated internet, or none. */
    fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) for (cap in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            shadowOf(caps).addCapability(cap)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Android tells the app's network callbacks of the change.
        for (cb in shadowOf(cm).networkCallbacks) { if (on) cb.onAvailable(cm.activeNetwork!!) else cb.onLost(cm.activeNetwork!!) }
    }

    /** The phone's Wi-Fi Aware: there, attaching to a session that publishes and subscribes (no Aware phone near), or off. */
    fun aware(on: Boolean) {
        val mgr = app.getSystemService(WifiAwareManager::class.java)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, on)
        shadowOf(mgr).setAvailable(on)
        if (on) shadowOf(mgr).apply {
            setWifiAwareSession(ShadowWifiAwareManager.newWifiAwareSession(mgr, Binder(), 1))
            setDiscoverySessionToPublish(ShadowWifiAwareManager.newPublishDiscoverySession(mgr, 1, 1))
            setDiscoverySessionToSubscribe(ShadowWifiAwareManager.newSubscribeDiscoverySession(mgr, 1, 2))
            setSessionDetached(true)
        }
        app.sendBroadcast(Intent(WifiAwareManager.ACTION_WIFI_AWARE_STATE_CHANGED))
    }

    fun notifications(): List<JSONObject> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { n ->
            val ex = n.extras
            JSONObject().put("channel", n.channelId)
                .put("title", ex.getCharSequence("android.title")?.toString())
                .put("text", ex.getCharSequence("android.text")?.toString())
                .put("actions", JSONArray((n.actions ?: emptyArray()).map { it.title.toString() }))
                .put("fullScreen", n.fullScreenIntent != null)
        }

    companion object {
        @Volatile var current: Host? = null

        /** A new process: the app's singletons start empty (this test's files, no network watch yet). */
        fun newProcess() {
            com.talnezo.app.mesh.MeshStore::class.java.getDeclaredField("one").apply { isAccessible = true }.set(null, null)
            com.talnezo.app.mesh.MeshService::class.java.getDeclaredField("watching").apply { isAccessible = true }.set(null, false)
            com.talnezo.app.chirp.ChirpCore::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
            // the server's health is not known yet: a new network
            (com.talnezo.app.mesh.MeshService::class.java.getDeclaredField("health").apply { isAccessible = true }.get(null) as com.talnezo.app.mesh.MeshHeal.Health)
                .apply { okAt = 0L; failAt = 0L; newNetwork(System.currentTimeMillis()) }
        }

        /** The service host stand-in for the app's fixed host name (HTTPS, port 443) and on a free HTTP port. */
        fun serve(): ServiceHost = ServiceHost().start(443, 0, java.io.File(System.getProperty("host.keystore")), "changeit")

        private val http by lazy { okhttp3.OkHttpClient() }

        /** One request to the stand-in as someone else (the web app, another person): status and body. */
        fun fetch(method: String, url: String, body: String? = null, cookie: String? = null): Pair<Int, String> {
            val rb = body?.let { okhttp3.RequestBody.create(null, it) } ?: if (method == "GET") null else okhttp3.RequestBody.create(null, ByteArray(0))
            val req = okhttp3.Request.Builder().url(url).method(method, rb).apply { cookie?.let { header("Cookie", it) } }.build()
            return http.newCall(req).execute().use { it.code to (it.body?.string() ?: "") }
        }
    }
}
