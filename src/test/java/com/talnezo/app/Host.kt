package com.talnezo.app

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.net.wifi.aware.WifiAwareManager
import android.os.Binder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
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

        /** The WebView loads on its own thread, after the call returns: through the app's client. */
        @Implementation
        override fun loadUrl(url: String) {
            super.loadUrl(url)
            val h = current ?: return
            val web = realView as WebView
            android.os.Handler(Looper.getMainLooper()).post { h.load(url, web = web) }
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
        // The phone's own services: Play services holding the mesh permissions, and its key store.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"
            requestedPermissions = GMS_PERMISSIONS
            requestedPermissionsFlags = IntArray(GMS_PERMISSIONS.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
        })
        if (java.security.Security.getProvider("AndroidKeyStore") == null) java.security.Security.addProvider(stubkeystore.AndroidKeyStore())
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "124.0.6367.0" })
        // Robolectric's Wi-Fi Aware has no data paths: the phone's Wi-Fi Aware is off unless a
        // test turns it on (aware), and the mesh runs over Nearby.
        shadowOf(app.getSystemService(WifiAwareManager::class.java)).setAvailable(false)
        // Bluetooth is on, as on a phone; the Nearby stand-in is its radio.
        shadowOf(app.getSystemService(android.bluetooth.BluetoothManager::class.java).adapter).setEnabled(true)
        // The phone plays sound: its media player takes any source as playable media, one that
        // lasts past any run (Robolectric's player posts each looped lap's next event twice over).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(Int.MAX_VALUE, 0) }
        // Another app that shares files: its provider answers a file's name, size, type and bytes.
        Robolectric.buildContentProvider(Sender::class.java).create("com.example.sender")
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

    /** A request as the WebView makes it: a main-frame navigation, or a subresource of the page. */
    fun request(url: String, main: Boolean) = object : WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf("Accept" to if (main) "text/html,application/xhtml+xml,*/*;q=0.8" else "*/*")
    }

    /**
     * A load of [url] as the WebView does it: the app's client may answer it; else it goes to the
     * network. A main frame then finishes, or fails when the phone is offline.
     */
    fun load(url: String, main: Boolean = true, web: WebView = ctl.get().bridge.webView) {
        val client = shadowOf(web).webViewClient ?: return
        val req = request(url, main)
        val got = client.shouldInterceptRequest(web, req)
        val o = JSONObject().put(if (main) "load" else "fetch", url)
        // the phone's network as the WebView sees it, not the app's verdict on its server
        val online = app.getSystemService(ConnectivityManager::class.java).let { cm ->
            cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true }
        if (got != null) {
            val b = got.data?.use { it.readBytes() } ?: ByteArray(0)
            val t = String(b, Charsets.UTF_8)
            o.put("status", got.statusCode).put("type", got.mimeType).put("length", b.size)
                .put("text", if (t.length <= 120) t else t.take(60) + "…" + t.takeLast(60))
        } else o.put("network", if (online) "fetched by the WebView" else "offline")
        print(o)
        if (!main) return
        if (got != null || online) client.onPageFinished(web, url)
        else client.onReceivedError(web, req, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_INTERNET_DISCONNECTED"
        })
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
        screens.forEach { try { it.pause().stop().destroy() } catch (_: Exception) {} }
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
                // several files shared: [{"file":…}, …]
                is JSONArray -> if (v.optJSONObject(0) != null) i.putParcelableArrayListExtra(k, ArrayList((0 until v.length()).map { uri(v.getJSONObject(it)) }))
                    else i.putExtra(k, Array(v.length()) { v.optString(it) })
                // {"long":N} a long; {"file":path} a file the sending app shares
                is JSONObject -> if (v.has("long")) i.putExtra(k, v.getLong("long")) else i.putExtra(k, uri(v))
                else -> i.putExtra(k, v.toString())
            }
        }
        return i
    }

    /** The Uri another app hands over for {"file":path}: a content Uri its provider (Sender) reads the file for. */
    private fun uri(o: JSONObject): android.net.Uri =
        android.net.Uri.Builder().scheme("content").authority("com.example.sender").path(java.io.File(o.getString("file")).absolutePath).build()

    /** The sending app's provider: the file at the Uri's path, its name, its length and the type its extension gives. */
    class Sender : android.content.ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: android.net.Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): android.database.Cursor {
            val f = java.io.File(uri.path!!)
            val cols = projection ?: arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE)
            return android.database.MatrixCursor(cols).apply {
                addRow(cols.map { if (it == android.provider.OpenableColumns.SIZE) f.length() else if (it == android.provider.OpenableColumns.DISPLAY_NAME) f.name else null })
            }
        }
        override fun getType(uri: android.net.Uri) = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(java.io.File(uri.path!!).extension)
        override fun openFile(uri: android.net.Uri, mode: String) = android.os.ParcelFileDescriptor.open(java.io.File(uri.path!!), android.os.ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(uri: android.net.Uri, values: android.content.ContentValues?) = null
        override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun delete(uri: android.net.Uri, selection: String?, args: Array<out String>?) = 0
    }

    /** How far the device's timers were moved past the wall clock. */
    private var skew = 0L
    /** When each repeating alarm that has fired is due next. */
    private val repeats = java.util.IdentityHashMap<Any, Long>()

    /**
     * Moves the device's timers on by [ms] and delivers the alarms due by then, as the system
     * would. The wall clock (System.currentTimeMillis) is the host's own and does not move.
     */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        skew += ms
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val wall = System.currentTimeMillis() + skew
        for (a in am.scheduledAlarms.toList()) {
            val elapsed = a.type == AlarmManager.ELAPSED_REALTIME || a.type == AlarmManager.ELAPSED_REALTIME_WAKEUP
            val due = repeats[a] ?: a.triggerAtTime
            if (due > (if (elapsed) SystemClock.elapsedRealtime() else wall)) continue
            // a repeating alarm stays, due again one interval on
            if (a.interval > 0) repeats[a] = due + a.interval else am.scheduledAlarms.remove(a)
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

    private var toastsSeen = 0

    /** A toast the app showed since the last look (the newest, if several). */
    fun toasts() {
        val n = ShadowToast.shownToastCount()
        if (n > toastsSeen) print(JSONObject().put("toast", ShadowToast.getTextOfLatestToast()))
        toastsSeen = n
    }

    private val screens = ArrayList<ActivityController<out Activity>>()

    /** An app screen started with [i] runs as Android runs it; what it shows, or null when [i] is no screen of the app's. */
    fun screen(i: Intent): JSONObject? {
        @Suppress("UNCHECKED_CAST")
        val name = i.component?.className ?: app.packageManager.resolveActivity(i, 0)?.activityInfo?.name ?: return null
        val cls = (try { Class.forName(name) } catch (_: ClassNotFoundException) { return null }) as Class<Activity>
        if (!Activity::class.java.isAssignableFrom(cls)) return null
        if (cls == MainActivity::class.java) { ctl.newIntent(i); settle(100); return JSONObject().put("screen", cls.name) }
        val c = Robolectric.buildActivity(cls, i).setup().also { screens += it }
        settle(100)
        return JSONObject().put("screen", cls.name).put("texts", JSONArray(texts(c.get().window.decorView))).put("finished", c.get().isFinishing)
    }

    /** The texts a view shows, in order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private val widgets = HashMap<String, Int>()

    /** The app's widget [cls] on the home screen (added the first time, with its provider's layout): the texts it shows. */
    fun widget(cls: String): JSONObject {
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.getOrPut(cls) {
            val layout = app.packageManager.getReceiverInfo(ComponentName(app, cls), PackageManager.GET_META_DATA)
                .loadXmlMetaData(app.packageManager, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER).run {
                    while (next() != org.xmlpull.v1.XmlPullParser.START_TAG) {}
                    getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
                }
            @Suppress("UNCHECKED_CAST")
            awm.createWidget(Class.forName(cls) as Class<AppWidgetProvider>, layout)
        }
        settle(50)
        return JSONObject().put("widget", cls).put("texts", JSONArray(texts(awm.getViewFor(id))))
    }

    /** The user allows [perms]; a permission request the app has open is answered, and the app resumes. */
    fun grant(perms: Array<String>) {
        shadowOf(app).grantPermissions(*perms)
        val act = ctl.get()
        val r = shadowOf(act).lastRequestedPermission ?: return
        if (r === answered) return
        answered = r
        // the system's permission screen, started for the request, has done its part
        shadowOf(app).run { if (peekNextStartedActivity()?.action == PackageManager.ACTION_REQUEST_PERMISSIONS) nextStartedActivity }
        ctl.pause()
        act.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
            IntArray(r.requestedPermissions.size) { app.checkSelfPermission(r.requestedPermissions[it]) })
        ctl.resume()
    }
    private var answered: Any? = null

    /** The dialog on screen: its title, message and buttons; [press] presses the button of that label. */
    fun dialog(press: String?): JSONObject {
        val d = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } ?: return JSONObject().put("dialog", JSONObject.NULL)
        val buttons = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
            .mapNotNull { d.getButton(it)?.takeIf { b -> b.visibility == View.VISIBLE } }
        val o = JSONObject().put("dialog", JSONObject().put("title", shadowOf(d).title?.toString()).put("message", shadowOf(d).message?.toString())
            .put("buttons", JSONArray(buttons.map { it.text.toString() })))
        if (press != null) { buttons.first { it.text.toString() == press }.performClick(); o.put("pressed", press) }
        return o
    }

    /** Bluetooth or Wi-Fi switched as on the phone: the adapter changes and the system tells the app. */
    fun bluetooth(on: Boolean) {
        shadowOf(app.getSystemService(android.bluetooth.BluetoothManager::class.java).adapter).setEnabled(on)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
    }

    fun wifi(on: Boolean) {
        @Suppress("DEPRECATION") app.getSystemService(WifiManager::class.java).isWifiEnabled = on
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_WIFI_STATE, if (on) WifiManager.WIFI_STATE_ENABLED else WifiManager.WIFI_STATE_DISABLED))
    }

    /** What the user allowed in the settings screens the app opens (battery optimisation, Do-Not-Disturb); then back to the app. */
    fun settings(o: JSONObject) {
        if (o.has("battery")) shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, o.getBoolean("battery"))
        if (o.has("dnd")) shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(o.getBoolean("dnd"))
        ctl.pause().resume()
    }

    /** The app's dynamic shortcuts, as the launcher lists them. */
    fun shortcuts(): JSONArray = JSONArray(androidx.core.content.pm.ShortcutManagerCompat.getDynamicShortcuts(app).map {
        JSONObject().put("id", it.id).put("short", it.shortLabel).put("long", it.longLabel).put("rank", it.rank).put("categories", JSONArray(it.categories ?: emptySet<String>()))
    })

    companion object {
        @Volatile var current: Host? = null
        /** What a phone's Play services hold: the permissions Nearby needs. */
        private val GMS_PERMISSIONS = arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT", "android.permission.NEARBY_WIFI_DEVICES")

        /** A new process: the app's singletons start empty (this test's files, no network watch yet). */
        fun newProcess() {
            com.talnezo.app.mesh.MeshStore::class.java.getDeclaredField("one").apply { isAccessible = true }.set(null, null)
            com.talnezo.app.mesh.MeshService::class.java.getDeclaredField("watching").apply { isAccessible = true }.set(null, false)
            com.talnezo.app.chirp.ChirpCore::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
            com.talnezo.app.mesh.MeshCore::class.java.getDeclaredField("lastGuestAsk").apply { isAccessible = true }.setLong(null, 0L)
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
