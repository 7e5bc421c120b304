package com.talnezo.app.baby

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import org.json.JSONObject

@CapacitorPlugin(name = "PaddBaby")
class PaddBabyPlugin : Plugin() {

  // JS pushes the current shared state here; it is stored through BabyPin.
  @PluginMethod
  fun state(call: PluginCall) {
    val j = JSONObject()
    for (k in listOf("name", "baby", "note_id", "note_title")) {
      // Missing strings are stored as "" so the object always has all four keys.
      j.put(k, call.getString(k) ?: "")
    }
    for (k in listOf("lastFeedAt", "lastDiaperAt", "feedingSince", "sleepingSince")) {
      // Absent timestamps are stored as 0.
      j.put(k, call.data.optLong(k, 0L))
    }
    // A null result from getBoolean compares unequal to true, so it is stored as false.
    j.put("on", call.getBoolean("on", false) == true)
    BabyPin.setState(context, j)
    call.resolve()
  }

  // Returns the actions queued in BabyPin to JS.
  @PluginMethod
  fun take(call: PluginCall) {
    val out = JSObject()
    // The text form of the queued actions is parsed back into a JS array.
    out.put("actions", JSArray(BabyPin.take(context).toString()))
    call.resolve(out)
  }

  // The monitor's receiver half: each POST /mon reaches the page as a "request" event and waits
  // for reply. One server per plugin, so start after stop binds again.
  private val monitor = MonitorServer { rid, body ->
    notifyListeners("request", JSObject().put("rid", rid).put("body", body))
  }

  // Keeps the process alive through MonitorService, then serves on the asked port (0: any free).
  @PluginMethod
  fun start(call: PluginCall) {
    MonitorService.start(context, call.getBoolean("camera", true) == true,
      call.getString("title") ?: "Baby monitor is on", call.getString("text") ?: "")
    call.resolve(JSObject().put("port", monitor.start(call.getInt("port") ?: 0)))
  }

  // The page's answer to a request event.
  @PluginMethod
  fun reply(call: PluginCall) {
    monitor.reply(call.getString("rid") ?: "", call.getInt("status") ?: 200, call.getString("body") ?: "{}")
    call.resolve()
  }

  @PluginMethod
  fun stop(call: PluginCall) {
    monitor.stop()
    MonitorService.stop(context)
    call.resolve()
  }
}
