package com.talnezo.app.alarms

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * The web app's alarms: the list it schedules, the test alarm, what rang and what was pressed
 * while it was away, the ringing list, actions from the page, the link for handled reports and a
 * status. "fired" and "action" events tell a live page to take.
 */
@CapacitorPlugin(name = "PaddAlarms")
class PaddAlarmsPlugin : Plugin() {

    override fun load() {
        live = this
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        AlarmCore.noteStart(context, code, NotificationManagerCompat.from(context).areNotificationsEnabled())
    }

    override fun handleOnDestroy() {
        if (live === this) live = null
        super.handleOnDestroy()
    }

    /** {alarms: [{id, atMs, title, body, kind, snoozeChoices}]} replaces the list and arms it. */
    @PluginMethod
    fun schedule(call: PluginCall) {
        AlarmCore.schedule(context, AlarmPlan.parseList((call.getArray("alarms") ?: JSArray()).toString()))
        call.resolve()
    }

    @PluginMethod
    fun test(call: PluginCall) {
        AlarmCore.test(context)
        call.resolve()
    }

    @PluginMethod
    fun takeActions(call: PluginCall) {
        call.resolve(JSObject().put("actions", JSArray(AlarmCore.takeActions(context).toString())))
    }

    @PluginMethod
    fun takeFired(call: PluginCall) {
        call.resolve(JSObject().put("ids", JSArray(AlarmCore.takeFired(context))))
    }

    @PluginMethod
    fun ringing(call: PluginCall) {
        call.resolve(JSObject().put("ids", JSArray(RingService.getRinging())))
    }

    /** {id, action, minutes?, baby?}: resolves once the handled report went out. */
    @PluginMethod
    fun handle(call: PluginCall) {
        val id = call.getString("id") ?: return call.reject("id")
        val action = call.getString("action") ?: return call.reject("action")
        AlarmCore.handle(context, id, action, call.getInt("minutes", 10) ?: 10, call.getString("baby")) { call.resolve() }
    }

    /** {url}: the server link for handled reports, https only; {url, key} or {} when refused. */
    @PluginMethod
    fun setLink(call: PluginCall) {
        val l = AlarmCore.setLink(context, call.getString("url") ?: "")
        call.resolve(if (l == null) JSObject() else JSObject().put("url", l.url).put("key", l.key))
    }

    @PluginMethod
    fun status(call: PluginCall) {
        call.resolve(JSObject().put("exact", AlarmCore.canExact(context))
            .put("soundError", AlarmCore.soundError(context))
            .put("lostAfterUpdate", AlarmCore.lostAfterUpdate(context)))
    }

    /** The system screen that allows exact alarms. */
    @PluginMethod
    fun openExactSettings(call: PluginCall) {
        val ok = try {
            val i = Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:" + context.packageName))
            if (activity == null) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            (activity ?: context).startActivity(i); true
        } catch (_: Exception) { false }
        call.resolve(JSObject().put("ok", ok))
    }

    companion object {
        @Volatile private var live: PaddAlarmsPlugin? = null

        /** Tells the live page, if any, that alarms fired or an action was taken; kept until heard. */
        fun emit(event: String) {
            live?.notifyListeners(event, JSObject(), true)
        }
    }
}
