package com.talnezo.app.mesh

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.talnezo.app.Brand
import com.talnezo.app.pages.PageKey
import com.talnezo.app.pages.PagePlan
import com.talnezo.app.pages.PageSeal
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

// The bridge between the page and the mesh layer. Failures are caught
// here and answered with a quiet result the page already knows how to
// show.
@CapacitorPlugin(name = "PaddMesh")
class PaddMeshPlugin : Plugin() {

    /**
     * Each flag makes a prompt show at most once per plugin instance. setOn and setAlways reset
     * asked when they turn something on, so the mesh prompt may show again.
     */
    private var asked = false
    private var askedStation = false

    // While the station is on, its state is pushed to the page every
    // five seconds.
    private val main = Handler(Looper.getMainLooper())
    /**
     * The loop stops itself: once the station is off, it returns without posting again, so nothing
     * keeps running after stopStation or a restart with the station off.
     */
    private val stationTick: Runnable = object : Runnable {
        override fun run() {
            if (!MeshStore.get(context).stationOn) return
            // The state is read on its own thread so the main looper is never held up. A failure
            // only skips that one push; the next tick still comes 5 000 ms later.
            Thread {
                try {
                    notifyListeners("stationState", JSObject(RelayService.stateJson(context).toString()))
                } catch (e: Exception) {}
            }.start()
            main.postDelayed(this, 5_000)
        }
    }
    private fun tickStation() {
        // Old callbacks are removed first, so calling this from load, resume and startStation
        // never stacks two five-second loops.
        main.removeCallbacks(stationTick)
        if (MeshStore.get(context).stationOn) main.postDelayed(stationTick, 5_000)
    }

    override fun load() {
        MeshCore.setListener { ev, data ->
            try { notifyListeners(ev, JSObject(data.toString())) } catch (e: Exception) {}
        }
        MeshService.watch(context)
        tickStation()
    }
    override fun handleOnResume() {
        super.handleOnResume()
        // Re-check the service on return, in case permissions or
        // settings changed meanwhile.
        MeshService.check(context)
        askIfNeeded()
        tickStation()
    }
    override fun handleOnPause() {
        main.removeCallbacks(stationTick)
        super.handleOnPause()
    }
    override fun handleOnDestroy() {
        MeshCore.setListener(null)
        main.removeCallbacks(stationTick)
        super.handleOnDestroy()
    }

    // A station asks with its own sentence, separate from the mesh
    // prompt, and may be forced to ask again.
    private fun askStation(force: Boolean) {
        val act = activity ?: return
        if (MeshService.askedOk(context)) return
        // force skips the once-only rule, but never the granted check above it.
        if (askedStation && !force) return
        // The flag is set before the dialog is posted, so two quick calls still show a single
        // dialog.
        askedStation = true
        act.runOnUiThread {
            try {
                AlertDialog.Builder(act)
                    .setMessage(Brand.t("Padd uses Bluetooth and Wi-Fi to pass sealed pages along."))
                    .setPositiveButton("Continue") { _, _ ->
                        ActivityCompat.requestPermissions(act, MeshService.asked(context).toTypedArray(), 7438)
                    }
                    .setNegativeButton("Not now", null)
                    .show()
            } catch (ignored: Exception) {}
        }
    }

    // Asks once for the mesh permissions when the mesh is on and a card
    // is set; a running station asks its own way instead.
    private fun askIfNeeded() {
        val act = activity ?: return
        val s = MeshStore.get(context)
        // A running station always takes the station prompt, whatever the mesh switch or the card
        // say.
        if (s.stationOn) { askStation(false); return }
        if (asked || !s.on || s.card() == null) return
        if (MeshService.askedOk(context)) return
        asked = true
        act.runOnUiThread {
            try {
                AlertDialog.Builder(act)
                    .setMessage(Brand.t("Padd uses Bluetooth and Wi-Fi to reach nearby phones."))
                    .setPositiveButton("Continue") { _, _ ->
                        ActivityCompat.requestPermissions(act, MeshService.asked(context).toTypedArray(), 7435)
                    }
                    .setNegativeButton("Not now", null)
                    .show()
            } catch (ignored: Exception) {}
        }
    }

    private fun resolve(call: PluginCall, o: JSONObject) {
        call.resolve(JSObject(o.toString()))
    }

    @PluginMethod
    fun state(call: PluginCall) { resolve(call, MeshCore.stateJson(context)) }

    // Asks for the mesh permissions on request from the page; answers ok
    // at once when they are already granted.
    @PluginMethod
    fun askPerms(call: PluginCall) {
        val act = activity
        if (act == null) { call.resolve(JSObject().put("ok", false)); return }
        if (MeshService.askedOk(context)) {
            MeshService.check(context)
            call.resolve(JSObject().put("ok", true)); return
        }
        act.runOnUiThread {
            try {
                AlertDialog.Builder(act)
                    .setMessage(Brand.t("Padd uses Bluetooth and Wi-Fi to reach nearby phones."))
                    .setPositiveButton("Continue") { _, _ ->
                        ActivityCompat.requestPermissions(act, MeshService.asked(context).toTypedArray(), 7435)
                    }
                    .setNegativeButton("Not now", null)
                    .show()
            } catch (ignored: Exception) {}
            // This answers ok true as soon as the dialog is shown. It says nothing about whether
            // the permissions were granted.
            call.resolve(JSObject().put("ok", true))
        }
    }

    // Opens the app info page of Google Play services.
    @PluginMethod
    fun openGmsSettings(call: PluginCall) {
        openSettings(call, Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:com.google.android.gms")
        ))
    }

    // Opens the system Location settings.
    @PluginMethod
    fun openLocationSettings(call: PluginCall) {
        openSettings(call, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    private fun openSettings(call: PluginCall, i: Intent) {
        val act = activity
        if (act == null) { call.resolve(JSObject().put("ok", false)); return }
        try {
            act.startActivity(i)
            call.resolve(JSObject().put("ok", true))
        } catch (e: Exception) {
            call.resolve(JSObject().put("ok", false))
        }
    }

    @PluginMethod
    fun setOn(call: PluginCall) {
        // The switch is ignored while disaster mode is on.
        if (MeshStore.get(context).disaster) { resolve(call, MeshCore.stateJson(context)); return }
        // A missing or null "on" counts as on here.
        val on = call.getBoolean("on", true) != false
        MeshStore.get(context).setOn(on)
        MeshService.check(context) // up or down the moment it changes
        if (on) { asked = false; askIfNeeded() }
        resolve(call, MeshCore.stateJson(context))
    }
    @PluginMethod
    fun setFind(call: PluginCall) {
        // Ignored while disaster mode is on.
        if (!MeshStore.get(context).disaster) {
            MeshStore.get(context).setFind(call.getBoolean("on", true) != false)
        }
        resolve(call, MeshCore.stateJson(context))
    }
    @PluginMethod
    fun setRelay(call: PluginCall) {
        val st = MeshStore.get(context)
        val on = call.getBoolean("on", true) != false
        // Ignored while disaster mode is on.
        if (st.disaster) { resolve(call, MeshCore.stateJson(context)); return }
        st.setRelay(on)
        // Turning the relay off clears what it was holding, unless the
        // station still runs.
        if (!on && !st.stationOn) MeshRelay.clear(context, st.myId())
        resolve(call, MeshCore.stateJson(context))
    }
    @PluginMethod
    fun setAlways(call: PluginCall) {
        val st = MeshStore.get(context)
        // Unlike setOn, a missing or null "on" counts as off here.
        val on = call.getBoolean("on", false) == true
        // Left unchanged while disaster mode is on.
        if (!st.disaster && st.always != on) {
            st.setAlways(on)
            st.log(if (on) "mesh: always on" else "mesh: always off")
        }
        // Apply the change to the service right away.
        MeshService.check(context)
        if (on) { asked = false; askIfNeeded() }
        resolve(call, MeshCore.stateJson(context))
    }

    // Turns disaster mode on or off and brings the service in line.
    @PluginMethod
    fun setDisaster(call: PluginCall) {
        val st = MeshStore.get(context)
        val on = call.getBoolean("on", false) == true
        // The log line is written only when setDisaster reports a change.
        if (st.setDisaster(on)) st.log(if (on) "mesh: disaster mode on" else "mesh: disaster mode off")
        // Leaving disaster mode clears held envelopes unless the relay
        // or the station still wants them.
        if (!on && !st.relay && !st.stationOn) MeshRelay.clear(context, st.myId())
        MeshService.check(context)
        if (on) askDisaster()
        resolve(call, MeshCore.stateJson(context))
    }

    // Asks for the mesh permissions first; once they are granted, offers
    // the battery optimization settings.
    private fun askDisaster() {
        val act = activity ?: return
        if (!MeshService.askedOk(context)) {
            // Marking asked keeps askIfNeeded from showing the same mesh prompt again in this
            // instance.
            asked = true
            act.runOnUiThread {
                try {
                    AlertDialog.Builder(act)
                        .setMessage(Brand.t("Padd uses Bluetooth and Wi-Fi to reach nearby phones."))
                        .setPositiveButton("Continue") { _, _ ->
                            ActivityCompat.requestPermissions(act, MeshService.asked(context).toTypedArray(), 7435)
                        }
                        .setNegativeButton("Not now", null)
                        .show()
                } catch (ignored: Exception) {}
            }
            // The battery prompt is never shown in the same call as the permission prompt. It
            // needs a later call once the permissions are granted.
            return
        }
        val pm = context.getSystemService(PowerManager::class.java)
        // A missing PowerManager counts as already ignoring, so no battery prompt is shown.
        val ignoring = pm?.isIgnoringBatteryOptimizations(context.packageName) != false
        if (ignoring) return
        act.runOnUiThread {
            try {
                AlertDialog.Builder(act)
                    .setMessage(Brand.t("Let Padd ignore battery saving so nearby phones stay on."))
                    .setPositiveButton("Continue") { _, _ ->
                        try { act.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
                        catch (ignored: Exception) {}
                    }
                    .setNegativeButton("Not now", null)
                    .show()
            } catch (ignored: Exception) {}
        }
    }

    @PluginMethod
    fun boost(call: PluginCall) {
        // A missing envelope is answered at once; no thread is started.
        val env = call.getObject("envelope") ?: run { call.resolve(JSObject().put("error", "bad")); return }
        val meta = call.getObject("meta") ?: JSObject()
        // The context is captured before the thread starts and is used for every step inside it.
        val c = context
        Thread {
            val r = try {
                MeshCore.boost(
                    c,
                    JSONObject(env.toString()),
                    JSONObject(meta.toString()),
                    mediaOf(call)
                )
            } catch (e: Exception) {
                // Any failure in the core becomes the same "bad" error the page already handles.
                JSONObject().put("error", "bad")
            }
            // Let the service pass the boosted envelope on soon.
            MeshService.soon(c)
            resolve(call, r)
        }.start()
    }

    @PluginMethod
    fun boostDone(call: PluginCall) {
        val id = call.getString("id") ?: ""
        val c = context
        Thread { MeshCore.boostDone(c, id) }.start()
        call.resolve(JSObject().put("ok", true))
    }

    @PluginMethod
    fun find(call: PluginCall) {
        resolve(call, MeshCore.find(context, call.getString("username") ?: ""))
    }

    @PluginMethod
    fun send(call: PluginCall) {
        val env = call.getObject("envelope") ?: run { call.resolve(JSObject().put("error", "bad")); return }
        val meta = call.getObject("meta") ?: JSObject()
        Thread {
            val r = try {
                MeshCore.send(context, JSONObject(env.toString()), JSONObject(meta.toString()), mediaOf(call))
            } catch (e: Exception) {
                JSONObject().put("error", "bad")
            }
            resolve(call, r)
        }.start()
    }

    // Optional base64 media riding with the envelope; anything that does
    // not decode or is over 1 MiB is dropped.
    private fun mediaOf(call: PluginCall): ByteArray? {
        val b64 = call.getString("media") ?: ""
        if (b64.isEmpty()) return null
        val b = try { Base64.getDecoder().decode(b64) } catch (e: Exception) { null }
        // 1_048_576 bytes is 1024 × 1024. Bad or oversized media gives null, and the envelope
        // still goes out without it.
        return if (b == null || b.size > MeshMedia.NEAR_MAX) null else b
    }

    // Media bytes for one id, fetched on demand off the bridge thread.
    @PluginMethod
    fun media(call: PluginCall) {
        val id = call.getString("id") ?: ""
        val c = context
        Thread {
            val b = MeshStore.get(c).media(id)
            // Unknown ids answer with an empty object, not an error.
            resolve(call, if (b == null) JSONObject() else JSONObject().put("b", Base64.getEncoder().encodeToString(b)))
        }.start()
    }

    @PluginMethod
    fun card(call: PluginCall) {
        val s = MeshStore.get(context).card()
        resolve(call, s ?: JSONObject())
    }

    // Public signing key of this device, read off the bridge thread;
    // empty when there is none.
    @PluginMethod
    fun signKey(call: PluginCall) {
        // No key is sent as an empty string, never as null.
        Thread { call.resolve(JSObject().put("key", MeshSign.pub() ?: "")) }.start()
    }

    // Stores this device's own card once it checks out.
    @PluginMethod
    fun setCard(call: PluginCall) {
        val card = call.getObject("card")
        val sig = call.getString("sig") ?: ""
        val peer = card?.let { MeshCard.check(JSONObject(it.toString()), sig, 0L) }
        // A guest card must come without a signature.
        if (card == null || peer == null || (peer.guest && sig.isNotEmpty())) {
            call.resolve(JSObject().put("ok", false))
            return
        }
        val stored = JSONObject(card.toString())
        MeshStore.get(context).card()?.optJSONObject("card")
        // The card is stored wrapped together with its signature, as {card, sig}.
        MeshStore.get(context).setCard(JSONObject().put("card", stored).put("sig", sig))
        MeshService.check(context) // re-check the service now that the card changed
        call.resolve(JSObject().put("ok", true))
    }

    // A card read from a padd-card: QR code; a valid one that is not our
    // own is kept as a met peer.
    @PluginMethod
    fun addCard(call: PluginCall) {
        val qr = call.getString("qr") ?: ""
        // The whole trimmed text must be "padd-card:" followed only by base64url characters. For
        // example, "padd-card:ab_-9" matches, while a trailing space inside the token or any other
        // prefix gives null.
        val token = Regex("^padd-card:([A-Za-z0-9_-]+)$").find(qr.trim())?.groupValues?.get(1)
        val parsed = token?.let {
            // A token that does not decode, or does not decode to a JSON object, gives null and
            // ends in "bad".
            try { JSONObject(String(PageSeal.b64u(it), Charsets.UTF_8)) }
            catch (e: Exception) { null }
        }
        val peer = parsed?.let {
            MeshCard.check(it.optJSONObject("card"), it.optString("sig", ""), System.currentTimeMillis())
        }
        // Scanning your own card is refused.
        if (peer == null || peer.id == MeshStore.get(context).myId()) {
            call.resolve(JSObject().put("error", "bad"))
            return
        }
        // The peer is stored before it is marked met and before the peers are told, so both later
        // steps see it.
        MeshStore.get(context).putPeer(peer, System.currentTimeMillis())
        // Scanned in person, so it counts as met.
        MeshStore.get(context).markMet(peer.id)
        MeshCore.tellPeers(context)
        resolve(call, JSONObject()
            .put("ok", true)
            .put("peer", peer.toJson()
                .put("inRange", MeshCore.inRange(peer.id))
                .put("met", true)))
    }

    private fun list(call: PluginCall, k: String): JSONArray {
        // A missing or unparsable array becomes an empty one. The setters below then store it,
        // which clears the list.
        return try { JSONArray(call.getArray(k)?.toString() ?: "[]") } catch (e: Exception) { JSONArray() }
    }
    // Replaces the stored allowlist.
    @PluginMethod
    fun setAllow(call: PluginCall) {
        val arr = list(call, "list")
        // The whole stored list is replaced, not merged.
        MeshStore.get(context).edit { it.put("allow", arr) }
        call.resolve(JSObject().put("ok", true))
    }
    // Replaces the stored keys.
    @PluginMethod
    fun setKeys(call: PluginCall) {
        val arr = list(call, "people")
        MeshStore.get(context).edit { it.put("keys", arr) }
        call.resolve(JSObject().put("ok", true))
    }
    @PluginMethod
    fun items(call: PluginCall) {
        val st = MeshStore.get(context)
        // The got and mine lists, plus the ids of the stored media.
        val out = st.read { it.optJSONArray("got").let { a -> JSONObject().put("got", a ?: JSONArray()) }.put("mine", it.optJSONArray("mine") ?: JSONArray()) }
        out.put("media", JSONArray(st.mediaIds()))
        resolve(call, out)
    }
    // Vanishes a parcel off the bridge thread; best effort.
    @PluginMethod
    fun vanish(call: PluginCall) {
        val id = call.getString("id") ?: ""
        val c = context
        // The page is answered before the vanish runs, and failures are swallowed, so ok true
        // never means the vanish succeeded.
        Thread { try { MeshVanish.vanish(c, id) } catch (e: Exception) {} }.start()
        call.resolve(JSObject().put("ok", true))
    }
    @PluginMethod
    fun seen(call: PluginCall) {
        val id = call.getString("id") ?: ""
        val c = context
        Thread { MeshCore.seen(c, id) }.start()
        call.resolve(JSObject().put("ok", true))
    }
    @PluginMethod
    fun allowChoice(call: PluginCall) {
        val account = call.getString("account") ?: ""
        val email = call.getString("email") ?: ""
        val state = call.getString("state") ?: ""
        MeshCore.allowChoice(context, account, email, state)
        call.resolve(JSObject().put("ok", true))
    }

    // Shares plain text through the system sheet, capped at 500
    // characters.
    @PluginMethod
    fun shareText(call: PluginCall) {
        val act = activity ?: run { call.resolve(JSObject().put("error", "no_activity")); return }
        // The text is cut to 500 characters before the empty check; an empty or missing text is
        // refused.
        val text = (call.getString("text") ?: "").take(500)
        if (text.isEmpty()) { call.resolve(JSObject().put("error", "bad")); return }
        val i = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        act.runOnUiThread { try { act.startActivity(Intent.createChooser(i, null)) } catch (e: Exception) {} }
        call.resolve(JSObject().put("ok", true))
    }

    // Passes the app along: as an apk through the share sheet when
    // giveOf says so, otherwise the page is told which way to give it.
    @PluginMethod
    fun shareApp(call: PluginCall) {
        val act = activity ?: run { call.resolve(JSObject().put("error", "no_activity")); return }
        val give = MeshCore.giveOf(context)
        // Any give other than "apk" is passed back to the page with ok false.
        if (give != "apk") {
            MeshStore.get(context).log("mesh: gave Padd (play guide)")
            call.resolve(JSObject().put("ok", false).put("give", give)); return
        }
        val c = context
        Thread {
            try {
                // A beta build passes the free apk from its assets; other
                // builds pass their own installed apk.
                val outFile = File(c.cacheDir, Brand.APK_NAME)
                val src = if (c.packageName.endsWith(".beta"))
                    c.assets.open("padd-free.apk")
                else
                    FileInputStream(File(c.applicationInfo.sourceDir))
                src.use { inp -> FileOutputStream(outFile).use { inp.copyTo(it) } }
                // The authority must match the one declared for the app's FileProvider, or
                // getUriForFile throws and the page gets "copy".
                val uri = FileProvider.getUriForFile(c, c.packageName + ".fileprovider", outFile)
                val i = Intent(Intent.ACTION_SEND)
                    .setType("application/vnd.android.package-archive")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                act.runOnUiThread {
                    // The read grant is set on the chooser too, so the app picked from the sheet
                    // can open the uri.
                    try { act.startActivity(Intent.createChooser(i, Brand.t("Send Padd with")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) } catch (e: Exception) {}
                }
                MeshStore.get(c).log("mesh: gave Padd (apk)")
                // ok means the sheet was posted, not that anything was sent.
                call.resolve(JSObject().put("ok", true))
            } catch (e: Exception) { call.resolve(JSObject().put("error", "copy")) }
        }.start()
    }

    // The guest key is kept on the device side and read or written off
    // the bridge thread.
    @PluginMethod
    fun guestKey(call: PluginCall) {
        val c = context
        Thread {
            // A load failure answers the same as no key: an empty object.
            val jwk = try { PageKey.loadGuest(c)?.let { JSObject(it) } } catch (e: Exception) { null }
            call.resolve(if (jwk == null) JSObject() else JSObject().put("jwk", jwk))
        }.start()
    }
    @PluginMethod
    fun setGuestKey(call: PluginCall) {
        val jwk = call.getObject("jwk") ?: run { call.resolve(JSObject().put("ok", false)); return }
        val c = context
        Thread {
            val ok = try { PageKey.saveGuest(c, jwk.toString()); true } catch (e: Exception) { false }
            call.resolve(JSObject().put("ok", ok))
        }.start()
    }
    @PluginMethod
    fun forgetGuestKey(call: PluginCall) {
        try { PageKey.forgetGuest(context) } catch (e: Exception) {}
        call.resolve(JSObject().put("ok", true))
    }

    // Hands an adoption to the mesh core and answers with the count it
    // reports.
    @PluginMethod
    fun adopt(call: PluginCall) {
        val p = call.getObject("peer")?.let { JSONObject(it.toString()) }
        val keys = call.getObject("keys")?.let { JSONObject(it.toString()) } ?: JSONObject()
        val n = MeshCore.adopt(
            context,
            call.getString("gid") ?: "",
            call.getString("account") ?: "",
            call.getString("label") ?: "",
            call.getBoolean("self", false) == true,
            p,
            keys,
            call.getString("oldLabel") ?: ""
        )
        call.resolve(JSObject().put("ok", true).put("n", n))
    }

    @PluginMethod
    fun stationState(call: PluginCall) {
        val c = context
        Thread { resolve(call, RelayService.stateJson(c)) }.start()
    }

    // Starts the station under a cleaned place name, keeping its id
    // across restarts, and asks for permissions when they are missing.
    @PluginMethod
    fun startStation(call: PluginCall) {
        // A name that cleans to empty is refused with the page's 1-to-40-character message.
        val name = MeshCore.cleanName(call.getString("name") ?: "")
        if (name.isEmpty()) {
            call.resolve(JSObject()
                .put("error", "name")
                .put("message", "Type a place name of 1 to 40 characters."));
            return
        }
        val st = MeshStore.get(context)
        // Reuse the stored station id, or make a new one.
        val sid = st.station()?.optString("sid", "")?.takeIf { it.isNotEmpty() } ?: PagePlan.newId()
        // The whole station object is replaced; the mode passes through StationPlan.mode first.
        st.edit { it.put("station", JSONObject().put("on", true).put("name", name).put("sid", sid).put("mode", StationPlan.mode(call.getString("mode") ?: ""))) }
        st.log("relay: station started")
        MeshService.check(context)
        val walkIn = MeshService.permsOk(context)
        // The station prompt is forced, so it shows again even if it was shown before.
        if (!walkIn) askStation(true)
        tickStation()
        // perms false tells the page a prompt was offered, not granted.
        call.resolve(JSObject().put("ok", true).put("perms", walkIn))
    }

    @PluginMethod
    fun stopStation(call: PluginCall) {
        val c = context
        // The push stops at once, without waiting for the tick to see that the station is off.
        main.removeCallbacks(stationTick)
        // Stopped off the bridge thread.
        Thread {
            try { RelayService.stopStation(c) } catch (e: Exception) {}
            call.resolve(JSObject().put("ok", true))
        }.start()
    }

    // Dims the screen to near black, or gives the brightness back to the
    // system.
    @PluginMethod
    fun dim(call: PluginCall) {
        val act = activity ?: run { call.resolve(JSObject().put("ok", false)); return }
        val on = call.getBoolean("on", true) != false
        act.runOnUiThread {
            try {
                val lp = act.window.attributes
                // 0.01 is the near-black level; BRIGHTNESS_OVERRIDE_NONE hands control back to the
                // system.
                lp.screenBrightness = if (on) 0.01f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                act.window.attributes = lp
            } catch (e: Exception) {}
            // ok true is answered even when setting the brightness failed.
            call.resolve(JSObject().put("ok", true))
        }
    }

    // Opens the battery optimization settings, after showing the page's
    // message when it gave one.
    @PluginMethod
    fun batterySettings(call: PluginCall) {
        val act = activity ?: run { call.resolve(JSObject().put("ok", false)); return }
        val msg = call.getString("message") ?: ""
        fun open() { try { act.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } catch (e: Exception) {} }
        act.runOnUiThread {
            // Without a message, the settings open straight away.
            if (msg.isEmpty()) { open(); call.resolve(JSObject().put("ok", true)); return@runOnUiThread }
            try {
                // Answer once the dialog is dismissed.
                AlertDialog.Builder(act)
                    .setMessage(msg)
                    .setPositiveButton("Continue") { _, _ -> open() }
                    .setOnDismissListener { call.resolve(JSObject().put("ok", true)) }
                    .show()
            } catch (e: Exception) { open(); call.resolve(JSObject().put("ok", true)) }
        }
    }

    // Answers ok and does nothing.
    @PluginMethod fun log(call: PluginCall) { call.resolve(JSObject().put("ok", true)) }
    @PluginMethod fun takeLog(call: PluginCall) {
        resolve(call, JSONObject().put("lines", MeshStore.get(context).takeLog()))
    }

    // Starts ranging and reports whether MeshAware is supported here.
    @PluginMethod
    fun rangeStart(call: PluginCall) {
        MeshCore.rangeStart(context)
        call.resolve(JSObject().put("ok", true)
            .put("aware", MeshAware.supported(context)))
    }
    @PluginMethod
    fun rangeStop(call: PluginCall) {
        MeshCore.rangeStop()
        call.resolve(JSObject().put("ok", true))
    }
    // Marks a value from 0 to 100000 and answers with the count the core
    // reports.
    @PluginMethod
    fun rangeMark(call: PluginCall) {
        // A missing "m" becomes -1, so it fails the range check.
        val n = call.getInt("m") ?: -1
        // The range is 0 to 100 000, inclusive at both ends.
        if (n < 0 || n > 100_000) { call.resolve(JSObject().put("error", "bad")); return }
        val c = context
        Thread {
            resolve(call, JSONObject().put("ok", true).put("n", MeshCore.rangeMark(c, n)))
        }.start()
    }
}
