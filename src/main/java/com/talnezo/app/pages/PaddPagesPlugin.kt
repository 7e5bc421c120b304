/*
 * Connects the native Android side of paging with the web app in the Capacitor WebView. The
 * lifecycle hooks (load, new intent, resume) take a page to open from the intent. They then wait
 * until window.PaddPages exists and push state into it with evaluateJavascript: they copy
 * localStorage values into native storage, register the Firebase messaging token, request pictures
 * and navigate to the page. The plugin methods run the other way, letting the web app store keys,
 * sounds, mutes and word settings, query permission and battery state, and open system settings
 * screens. take hands hash and prefill to open, and the main-looper handler carries the delayed
 * polls and retries that handleOnDestroy clears.
 */
package com.talnezo.app.pages

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.talnezo.app.Brand
import com.talnezo.app.alarms.RingService
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers the plugin as PaddPages, the name the JavaScript nativePromise calls use, with a
 * single permission alias for POST_NOTIFICATIONS.
 */
@CapacitorPlugin(name = "PaddPages", permissions = [Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS])])
class PaddPagesPlugin : Plugin() {

    /**
     * A getter, so the preferences are looked up on each access rather than at construction; here
     * it only holds the notifAsked flag.
     */
    private val prefs get() = context.getSharedPreferences("padd_pages", Context.MODE_PRIVATE)
    /**
     * Page to open and optional text for its input, set by take and cleared by open once used; a
     * second intent arriving before open runs overwrites both.
     */
    private var hash: String? = null
    private var prefill: String? = null
    /**
     * Main-looper handler for the readiness polls and token retries; handleOnDestroy drops
     * everything still posted on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun load() {
        // Channels are created before the launching intent is read, so a page tapped from a cold
        // start is opened only after the web app is ready.
        PageCore.channels(context)
        SharedCore.channel(context)
        activity?.intent?.let { take(it) }
        // Talk to the web app only once its window.PaddPages object exists.
        whenReady {
            sync()
            open()
            wakeLog()
        }
    }

    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)
        // open is queued only when the intent carried a page; otherwise nothing is sent to the web
        // app.
        if (take(intent)) whenReady { open() }
    }

    override fun handleOnResume() {
        super.handleOnResume()
        // Each return to the foreground refreshes web state, pictures and the token again; unlike
        // load, it neither sets the server nor opens a page.
        whenReady { readWebState(); askHook(); syncPics(); tellShown(); registerToken(); wakeLog() }
        val ctx = context
        PageCore.foreground(ctx)
        // Channel errors are swallowed so resume never fails on them.
        try { RingService.urgentChannel(ctx) } catch (e: Exception) {}
        // Shortcuts are rebuilt off the main thread; this path passes no second argument, while
        // sync passes true.
        Thread { try { PageCore.refreshShortcuts(ctx) } catch (e: Exception) {} }.start()
    }

    // Picks up a page to open from a VIEW link or from notification extras;
    // returns true when there is one.
    private fun take(i: Intent): Boolean {
        if (i.action == Intent.ACTION_VIEW) {
            // A VIEW link wins when PagePlan.userHash accepts its host and path; prefill is
            // cleared and the data is removed so a later pass over the same intent finds nothing.
            val uh = PagePlan.userHash(i.data?.host, i.data?.path)
            if (uh != null) {
                hash = uh; prefill = null
                i.data = null
                return true
            }
        }
        // Notification route: the answer and opened extras go to PageCore before the hash is
        // stored, and all four extras are removed afterwards for the same reason.
        val h = i.getStringExtra("padd_page_hash") ?: return false
        i.getStringExtra("padd_page_answer")?.let { PageCore.answer(context, it) }
        i.getStringExtra("padd_page_opened")?.let { PageCore.opened(context, it) }
        hash = h
        prefill = i.getStringExtra("padd_page_prefill")
        listOf("padd_page_hash", "padd_page_answer", "padd_page_opened", "padd_page_prefill")
            .forEach { i.removeExtra(it) }
        // Only the notification route triggers the permission prompt.
        askOnce()
        return true
    }

    private fun eval(js: String, back: ((String?) -> Unit)? = null) {
        // With no bridge or WebView nothing runs and back is never called; otherwise back gets the
        // JSON text of the result, or null if evaluateJavascript throws.
        val wv = bridge?.webView ?: return
        wv.post {
            try { wv.evaluateJavascript(js) { r -> back?.invoke(r) } } catch (e: Exception) { back?.invoke(null) }
        }
    }

    // Polls every half second until window.PaddPages exists, then runs fn.
    private fun whenReady(tries: Int = 0, fn: () -> Unit) {
        // tries runs from 0 to 120, so up to 121 checks spaced 500 ms apart.
        if (tries > 120) return // about a minute of a page that never comes, give up
        // The result is compared with the text "true" because evaluateJavascript returns the JSON
        // form of the value.
        eval("typeof window.PaddPages === 'object'") { r ->
            if (r == "true") fn() else handler.postDelayed({ whenReady(tries + 1, fn) }, 500)
        }
    }

    private fun sync() {
        // The URL is read inside post, on the WebView's thread, before it is passed to
        // PageCore.setServer.
        bridge?.webView?.let { wv -> wv.post { PageCore.setServer(context, wv.url) } }
        readWebState()
        tellShown()
        askHook()
        syncPics()
        registerToken()
        val ctx = context
        Thread { try { PageCore.refreshShortcuts(ctx, true) } catch (e: Exception) {} }.start()
    }

    private fun firebaseOk(): Boolean = try {
        // Any Throwable raised by the check counts as Firebase not being set up.
        FirebaseApp.getApps(context).isNotEmpty()
    } catch (t: Throwable) { false }

    // Calls back with either a token or the reason there is none.
    private fun fcmToken(back: (String?, String?) -> Unit) {
        // "no_firebase" is the one reason on which registerToken stops retrying.
        if (!firebaseOk()) { back(null, "no_firebase"); return }
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                val tok = if (t.isSuccessful) t.result else null
                // A successful task with an empty token still counts as a failure, reported as the
                // exception text or "no token".
                if (!tok.isNullOrEmpty()) back(tok, null)
                else back(null, t.exception?.let { why(it) } ?: "no token")
            }
        } catch (e: Throwable) { back(null, why(e)) }
    }

    // The error's message, joined with its deepest cause (up to five levels down).
    private fun why(e: Throwable): String {
        val msg = e.message ?: e.javaClass.simpleName
        // For e with cause A whose cause is B, the sequence is A, B and B is used; a longer chain
        // stops at the fifth cause, and with no cause only msg is returned.
        val cause = generateSequence(e.cause) { it.cause }.take(5).lastOrNull() ?: return msg
        return PagePlan.withCause(msg, cause.javaClass.simpleName + (cause.message?.let { ": $it" } ?: ""))
    }

    private fun failed(why: String?, last: Boolean = false) {
        Log.w("PaddPages", PagePlan.registerFailed(why))
        // JSONObject.quote turns the reason into a JS string literal, and last adds a second true
        // argument when no retry follows; the hook is optional on the web side.
        eval("window.PaddPages && window.PaddPages.fcmFailed && window.PaddPages.fcmFailed(${JSONObject.quote(why ?: "")}${if (last) ", true" else ""})")
    }

    // Bumped by every fresh registration, so an older retry chain stops.
    private var regGen = 0

    /**
     * gen defaults to a fresh ++regGen, so each outside call starts a new chain, while retries
     * pass their own gen along.
     */
    private fun registerToken(failedSoFar: Int = 0, gen: Int = ++regGen) {
        if (gen != regGen) return                              // stale answer, a newer one is out
        fcmToken { tok, why ->
            if (tok != null) {
                PageCore.keepToken(context, tok)
                eval("window.PaddPages && window.PaddPages.registerFcm(${JSONObject.quote(tok)})")
                return@fcmToken
            }
            // The wait comes from PagePlan.registerWait with the 1-based failure count; a null
            // wait or the no_firebase reason ends the chain, flagged as last, and falls back to
            // PageCore.foreground.
            val retry = if (why != "no_firebase") PagePlan.registerWait(failedSoFar + 1) else null
            failed(why, last = retry == null)
            // Example: on the first failure failedSoFar is 0 and the wait is asked for count 1;
            // the retry runs with failedSoFar 1 and the same gen, but returns at once if a resume
            // bumped regGen in between.
            if (retry != null) handler.postDelayed({ registerToken(failedSoFar + 1, gen) }, retry)
            else PageCore.foreground(context)
        }
    }

    @PluginMethod fun fcmState(call: PluginCall) {
        // Reports whether Firebase is set up and whether notifications are enabled, without
        // fetching a token.
        val n = NotificationManagerCompat.from(context).areNotificationsEnabled()
        call.resolve(JSObject().put("firebase", firebaseOk()).put("notif", n))
    }

    @PluginMethod fun fcmFix(call: PluginCall) {
        val noti = NotificationManagerCompat.from(context).areNotificationsEnabled()
        // On Android 13+, with notifications off and the permission not granted, the request goes
        // through Capacitor and continues in fixBack; notifAsked is set first so needAsk stops
        // prompting later.
        if (!noti && Build.VERSION.SDK_INT >= 33
            && getPermissionState(NOTIF) != PermissionState.GRANTED) {
            prefs.edit().putBoolean("notifAsked", true).apply()
            requestPermissionForAlias(NOTIF, call, "fixBack")
            return
        }
        // Otherwise the settings screen is opened when notifications are off, and the token is
        // fetched without waiting for the user.
        if (!noti) openNotifSettings()
        fixToken(call)
    }

    /**
     * Runs after the permission dialog whatever the answer; if notifications are still off, the
     * settings screen comes next.
     */
    @PermissionCallback
    private fun fixBack(call: PluginCall) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) openNotifSettings()
        fixToken(call)
    }

    private fun openNotifSettings() {
        try {
            val target = activity ?: context
            val go = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                .putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
            // NEW_TASK is added only when there is no activity, as starting an activity from a
            // plain context requires it; failures are ignored.
            if (activity == null) go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            target.startActivity(go)
        } catch (e: Exception) {}
    }

    private fun fixToken(call: PluginCall) {
        // Resolves with the Firebase and notification flags plus either the token or the reason;
        // unlike registerToken, it neither sends the token to the web app nor retries.
        fcmToken { tok, why ->
            val out = JSObject().put("firebase", firebaseOk())
                .put("notif", NotificationManagerCompat.from(context).areNotificationsEnabled())
            if (tok != null) {
                PageCore.keepToken(context, tok); out.put("token", tok)
            } else { failed(why); out.put("reason", why ?: "") }
            call.resolve(out)
        }
    }

    // Adds the shared items shown natively to the web app's told list.
    private fun tellShown() {
        val shown = SharedCore.shown(context)
        if (shown.isEmpty()) return
        // Existing ids that reappear are removed and re-added at the end, then only the last 200
        // are kept; a stored value that is not an array is replaced.
        eval("(function(add) { try { var k = 'padd.shared.told', l = JSON.parse(localStorage.getItem(k) || '[]'); if (!Array.isArray(l)) l = []; l = l.filter(function(id) { return add.indexOf(id) < 0; }).concat(add).slice(-200); localStorage.setItem(k, JSON.stringify(l)); } catch (e) {} })(${SharedPlan.shownJson(shown)})")
    }

    // Asks the web app for the wanted pictures; it hands them back through savePics.
    private fun syncPics() {
        // Does nothing unless the web app exposes pics and Capacitor; the returned list goes back
        // through nativePromise to savePics, and every error is ignored.
        eval("(function(w) { if (!window.PaddPages || !window.PaddPages.pics || !window.Capacitor) return; window.PaddPages.pics(w).then(function(l) { window.Capacitor.nativePromise('PaddPages', 'savePics', { pics: l }).catch(function() {}); }).catch(function() {}); })(${PagePics.wanted(context)})")
    }

    @PluginMethod fun savePics(call: PluginCall) {
        // A missing pics array is saved as "[]"; the call always resolves ok true, even when
        // saving throws.
        val arr = call.getArray("pics")
        val ctx = context
        Thread {
            try { PagePics.saveAll(ctx, arr?.toString() ?: "[]") } catch (e: Exception) {}
            call.resolve(JSObject().put("ok", true))
        }.start()
    }

    private fun readWebState() {
        // Reads the six localStorage values in a single round trip.
        eval("JSON.stringify([localStorage.getItem('padd.pages.prefs'), localStorage.getItem('padd.pages.names'), localStorage.getItem('padd.device'), localStorage.getItem('padd.pages.pnames'), localStorage.getItem('padd.pages.words'), localStorage.getItem('padd.pages.mutes')])") { r ->
            try {
                // The result is the JSON text of a string, so it is decoded twice: wrapping it in
                // [] and calling getString(0) unquotes it, then the inner array is parsed; a null
                // result gives "[]", whose getString throws and is swallowed.
                val a = JSONArray(JSONArray("[${r ?: ""}]").getString(0))
                // takeUnless keeps null entries as Kotlin null, since optString would return the
                // text "null"; entries 3 and 4 are also length-checked, so a shorter array passes
                // null.
                PageCore.setWebState(context, a.optString(0).takeUnless { a.isNull(0) }, a.optString(1).takeUnless { a.isNull(1) },
                    a.optString(2).takeUnless { a.isNull(2) },
                    a.takeIf { it.length() > 3 && !it.isNull(3) }?.optString(3),
                    a.takeIf { it.length() > 4 && !it.isNull(4) }?.optString(4))
                // Mutes are written only when present, so a missing value leaves the stored mutes
                // untouched.
                if (a.length() > 5 && !a.isNull(5)) PageCore.setMutes(context, a.optString(5))
            } catch (e: Exception) {}
        }
    }

    @PluginMethod fun setPageKey(call: PluginCall) {
        // Missing arguments are passed as empty strings; if PageSeal.keyOf returns null, the call
        // resolves ok false without touching storage.
        val key = PageSeal.keyOf(
            call.getString("account") ?: "", call.getString("kid") ?: "",
            call.getString("d") ?: "", call.getString("x") ?: "", call.getString("y") ?: "")
        if (key == null) { call.resolve(JSObject().put("ok", false)); return }
        val ctx = context
        val words = call.getBoolean("words")
        // The key is saved off the main thread; words is applied only when it was passed, and even
        // if saving failed.
        Thread {
            val ok = try { PageKey.save(ctx, key); true } catch (e: Exception) { false }
            words?.let { PageCore.setWords(ctx, it) }
            call.resolve(JSObject().put("ok", ok))
        }.start()
    }

    @PluginMethod fun pagesFetched(call: PluginCall) {
        // A parse error on the fetched text yields an empty list rather than a rejected call.
        val out = try { JSONArray(PageCore.takeFetched(context)) } catch (e: Exception) { JSONArray() }
        call.resolve(JSObject().put("pages", out))
    }

    @PluginMethod fun forgetPageKey(call: PluginCall) {
        val ctx = context
        Thread {
            // Resolves ok true whether or not forgetting threw.
            try { PageKey.forget(ctx) } catch (e: Exception) {}
            call.resolve(JSObject().put("ok", true))
        }.start()
    }

    @PluginMethod fun handled(call: PluginCall) {
        // A missing id or conv is passed as an empty string; the call resolves ok true regardless
        // of errors.
        val ctx = context; val id = call.getString("id") ?: ""; val conv = call.getString("conv") ?: ""
        Thread {
            try { PageCore.onHandled(ctx, id, conv) } catch (e: Exception) {}
            call.resolve(JSObject().put("ok", true))
        }.start()
    }

    @PluginMethod fun secure(call: PluginCall) {
        // on defaults to false; with no activity nothing is applied, yet the call still resolves
        // ok.
        activity?.let { SecureScreen.apply(it, call.getBoolean("on", false) == true) }
        call.resolve(JSObject().put("ok", true))
    }

    @PluginMethod fun setMutes(call: PluginCall) {
        // The json argument is passed through as given, null included.
        PageCore.setMutes(context, call.getString("json"))
        call.resolve(JSObject().put("ok", true))
    }

    @PluginMethod fun soundsGet(call: PluginCall) {
        val tones = JSONArray()
        // Each entry of Brand.TONES becomes a key and label pair, returned with the saved page and
        // urgent choices.
        for ((k, l) in Brand.TONES) {
            if (PageSounds.rawId(context, k) == 0) continue // lists only what ships
            tones.put(JSONObject().put("key", k).put("label", l))
        }
        call.resolve(JSObject().put("tones", tones)
            .put("page", PageSounds.saved(context, PageSounds.PAGE))
            .put("urgent", PageSounds.saved(context, PageSounds.URGENT)))
    }

    @PluginMethod fun soundsSet(call: PluginCall) {
        // Missing which or key arguments become empty strings; the call resolves ok regardless.
        PageSounds.set(context, call.getString("which") ?: "", call.getString("key") ?: "")
        call.resolve(JSObject().put("ok", true))
    }

    @PluginMethod fun soundsPlan(call: PluginCall) {
        // plus defaults to false when absent.
        PageSounds.setPlan(context, call.getBoolean("plus", false) == true)
        call.resolve(JSObject().put("ok", true))
    }

    @PluginMethod fun soundPreview(call: PluginCall) {
        PageSounds.preview(context, call.getString("which") ?: "", call.getString("key") ?: "")
        call.resolve(JSObject().put("ok", true))
    }

    // Hands a pending wake log, if any, to the web app.
    private fun wakeLog() {
        val line = PageCore.takeWakeLog(context) ?: return
        // line is inserted as raw JavaScript rather than quoted, so it is evaluated as an
        // expression.
        eval("window.PaddPages && window.PaddPages.activity && window.PaddPages.activity($line)")
    }

    @PluginMethod fun setWords(call: PluginCall) {
        // on defaults to true, and only an explicit false turns words off.
        PageCore.setWords(context, call.getBoolean("on", true) != false)
        call.resolve(JSObject().put("ok", true))
    }

    @PluginMethod fun battState(call: PluginCall) {
        var exempt = false
        try {
            // Any error, or a missing PowerManager, reports exempt as false.
            exempt = context.getSystemService(PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(context.packageName) == true
        } catch (e: Exception) {}
        call.resolve(JSObject().put("exempt", exempt))
    }

    // Falls back to the general settings list when the direct request can't be opened.
    @PluginMethod fun openBattery(call: PluginCall) {
        val a = activity ?: context
        // The first intent names this package directly; battGo reports whether startActivity
        // accepted it.
        var ok = battGo(a, Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
            Uri.parse("package:" + context.packageName)))
        if (!ok) ok = battGo(a, Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
        call.resolve(JSObject().put("ok", ok))
    }

    private fun battGo(a: Context, i: Intent): Boolean = try {
        // NEW_TASK is added only when there is no activity; any exception makes the result false.
        if (activity == null) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        a.startActivity(i); true
    } catch (e: Exception) { false }

    @PluginMethod fun dndState(call: PluginCall) {
        val granted = RingService.dndAccess(context)
        // Also makes sure the urgent channel exists, ignoring errors, before reporting DND access.
        try { RingService.urgentChannel(context) } catch (e: Exception) {}
        call.resolve(JSObject().put("granted", granted))
    }

    @PluginMethod fun openDnd(call: PluginCall) {
        // Same NEW_TASK rule as battGo; ok is false if the settings screen cannot be started.
        val ok = try {
            val a = activity ?: context
            val i = Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS")
            if (activity == null) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            a.startActivity(i); true
        } catch (e: Exception) { false }
        call.resolve(JSObject().put("ok", ok))
    }

    private fun open() {
        val h = hash ?: return
        val p = prefill
        // Both fields are cleared before the script is posted, so a repeat call opens nothing; the
        // script first clears a matching hash to force a fresh hashchange, then polls for pgIn
        // every 250 ms and gives up after the 61st miss.
        hash = null; prefill = null
        // Navigates to the page's hash and, if there is prefill text, types it into the input once it appears.
        eval("(function(h, t) {" +
            "if (location.hash === h) location.hash = '';" +
            "location.hash = h;" +
            "if (!t) return;" +
            "var k = 0, iv = setInterval(function() {" +
            "  var el = document.getElementById('pgIn');" +
            "  if (el) { clearInterval(iv); el.value = t; el.dispatchEvent(new Event('input', { bubbles: true })); el.focus(); }" +
            "  else if (++k > 60) clearInterval(iv);" +
            "}, 250);" +
            "})(${JSONObject.quote(h)}, ${if (p == null) "null" else JSONObject.quote(p)})")
    }

    // True on Android 13+ while the notification permission is missing and has never been asked for.
    private fun needAsk() = Build.VERSION.SDK_INT >= 33 && !prefs.getBoolean("notifAsked", false) &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED

    // Asks for notifications on the first tap of the page button.
    private fun askHook() {
        // Installs a single capture-phase click listener, guarded by window.__paddPagesAsk, which
        // fires on the first click inside a data-act=pagefab element, removes itself and calls
        // askNotifications.
        if (!needAsk()) return
        eval("(function() { if (window.__paddPagesAsk) return; window.__paddPagesAsk = 1; " +
            "document.addEventListener('click', function h(e) { var b = e.target && e.target.closest && e.target.closest('[data-act=\"pagefab\"]'); if (!b) return; " +
            "document.removeEventListener('click', h, true); " +
            "try { window.Capacitor.nativePromise('PaddPages', 'askNotifications', {}).catch(function() {}); } catch (x) { } }, true); })()")
    }

    // Requests the notification permission once, and remembers that it did.
    private fun askOnce() {
        if (!needAsk()) return
        // An activity is required; the flag is saved before the request, so the prompt is not
        // repeated even if the request throws.
        val a = activity ?: return
        prefs.edit().putBoolean("notifAsked", true).apply()
        try { ActivityCompat.requestPermissions(a, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7383) } catch (e: Exception) {}
    }

    @PluginMethod fun askNotifications(call: PluginCall) {
        // Prompts through Capacitor only while needAsk holds and the permission is not granted;
        // otherwise it resolves at once with the current enabled state.
        if (needAsk() && getPermissionState(NOTIF) != PermissionState.GRANTED) {
            prefs.edit().putBoolean("notifAsked", true).apply()
            requestPermissionForAlias(NOTIF, call, "notificationsBack")
            return
        }
        call.resolve(JSObject().put("granted", NotificationManagerCompat.from(context).areNotificationsEnabled()))
    }

    @PermissionCallback
    private fun notificationsBack(call: PluginCall) {
        call.resolve(JSObject().put("granted", NotificationManagerCompat.from(context).areNotificationsEnabled()))
    }

    override fun handleOnDestroy() {
        // Drops pending readiness polls and token retries so none of them run after destroy.
        handler.removeCallbacksAndMessages(null)
        super.handleOnDestroy()
    }

    /**
     * Alias matching the permission declared in the CapacitorPlugin annotation.
     */
    private companion object { const val NOTIF = "notifications" }
}
