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
}
