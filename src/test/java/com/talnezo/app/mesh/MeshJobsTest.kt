package com.talnezo.app.mesh

import android.app.AlarmManager
import android.content.Intent
import android.provider.Settings
import android.webkit.CookieManager
import com.talnezo.app.Brand
import org.robolectric.shadows.ShadowLog
import com.talnezo.app.Host
import com.talnezo.app.ShadowSwController
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The PaddMesh jobs, one each, from MainActivity's start; the other phone is a [Phone] on the Nearby stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSwController::class, Host.PageWebView::class])
class MeshJobsTest {
    init {
        // Kotlin runs init blocks and property initializers in declaration order, so this has to
        // stay above h. JUnit builds a new instance per test, so each test gets its own empty
        // directory.
        System.setProperty("padd.nearby.dir", Files.createTempDirectory("nearby").toString())
    }
    private val h = Host().start()
    /**
     * Ann's card, used as this phone's guest card and as the "from" of outgoing pages.
     */
    private val me = Phone.card("Ann")
    private val phones = ArrayList<Phone>()

    /**
     * Phones are stopped before the host closes.
     */
    @After fun stop() { phones.forEach { it.stop() }; h.close() }

    /** The mesh switched on from the page, with its permissions granted and a guest card set. */
    private fun on(): JSONObject {
        // Without these grants, setOn cannot bring the service up and the settle below would time
        // out.
        shadowOf(h.app).grantPermissions(*MeshService.needed().toTypedArray())
        assertEquals(true, h.call("PaddMesh.setCard", JSONObject().put("card", me)).getJSONObject("data").optBoolean("ok"))
        // The setOn reply is captured first; the method then waits up to 2 s until both the
        // service and the core report running.
        return h.call("PaddMesh.setOn", JSONObject().put("on", true)).getJSONObject("data").also { h.settle(2_000) { MeshService.running && MeshCore.active } }
    }

    /**
     * The service host stand-in answers (a shell is published), the page is signed in and online,
     * Wi-Fi Aware is on or off, the mesh is on and Bea has come near; then [job] runs.
     */
    private fun gateway(aware: Boolean, job: (base: String, bea: Phone) -> Unit) {
        // Host.serve answers for this base URL; the /_stub paths set and read the stub server's
        // state.
        val base = "https://app.notes.example"
        val srv = Host.serve()
        try {
            Host.fetch("POST", "$base/_stub/shell", JSONObject().put("version", "1.0.0").toString())
            // The session cookie signs the page in as acct1 before it opens.
            CookieManager.getInstance().setCookie(base, "padd_session=acct1")
            h.open(JSONObject().put("PaddPages", true).put("url", "$base/"))
            h.online(true)
            if (aware) h.aware(true)
            on()
            // The stub server is stopped in finally even when the job's assertions fail.
            job(base, meet())
        } finally { srv.stop() }
    }

    /** Another phone comes near and the two link and trade cards. */
    private fun meet(name: String = "Bea"): Phone {
        // Added to phones so stop() shuts it down after the test.
        val p = Phone(h.app, name).near().also { phones += it }
        h.settle(25_000) { MeshCore.inRange(p.id) }
        // online, the first Bluetooth link is remade once for a faster one
        h.settle(1_500); h.settle(10_000) { MeshCore.inRange(p.id) && p.linked() }
        assertTrue(MeshCore.inRange(p.id))
        return p
    }

    @Test
    fun theSwitchStartsTheServiceWithItsStopActionAndQuarterHourCheck() {
        val st = on()
        assertEquals(true, st.optBoolean("on")); assertEquals(true, st.optBoolean("ready"))
        val svc = h.service(MeshService::class.java)!!
        val n = shadowOf(svc).lastForegroundNotification
        // The foreground notification carries exactly one action, titled Stop.
        assertEquals(listOf("Stop"), n.actions.map { it.title.toString() })
        val am = shadowOf(h.app.getSystemService(AlarmManager::class.java))
        // The check alarm must fall 14 to 15 minutes ahead; the one-minute window absorbs time
        // passed since scheduling.
        assertTrue(am.scheduledAlarms.any { it.triggerAtTime in System.currentTimeMillis() + 14 * 60_000..System.currentTimeMillis() + 15 * 60_000 })
        // Firing the Stop action's PendingIntent must take down both the service and the core.
        n.actions[0].actionIntent.send()
        h.settle(2_000) { !MeshService.running }
        assertFalse(MeshService.running); assertFalse(MeshCore.active)
        assertEquals(false, h.call("PaddMesh.state").getJSONObject("data").optBoolean("on"))
        // The log still holds the "mesh: on" line after the stop.
        assertTrue(h.call("PaddMesh.takeLog").getJSONObject("data").getJSONArray("lines").toString().contains("mesh: on"))
    }

    @Test
    fun twoPhonesMeetAndTradePagesWithReceiptsSeenBoostAndVanish() {
        // Events are recorded only for names listened to, and h.events reads them back later.
        h.listen("PaddMesh.meshPage"); h.listen("PaddMesh.meshStatus")
        on()
        val bea = meet()
        assertTrue(h.call("PaddMesh.state").getJSONObject("data").getJSONArray("peers").toString().contains(bea.id))
        // Ann's page reaches Bea, and Bea's receipt comes back
        val mine = bea.page(me.getString("gid"), "hi").put("from", me)
        // The first recipient entry is replaced by MeshCard.tag of Bea's id and this page's id.
        mine.getJSONArray("to").put(0, MeshCard.tag(bea.id, mine.getString("id")))
        val sent = h.call("PaddMesh.send", JSONObject().put("envelope", mine).put("meta", JSONObject().put("recips", JSONArray().put(bea.id))))
        // Bea is linked, so the page goes out at once and sent is 1.
        assertEquals(1, sent.getJSONObject("data").optInt("sent"))
        // signed with the phone's key
        val key = h.call("PaddMesh.signKey").getJSONObject("data").getString("key")
        // Bea's copy of the page verifies against the phone's sign key.
        assertTrue(MeshSign.verify(bea.next { it.optString("t") == "page" && it.optString("id") == mine.getString("id") }!!, key))
        // Bea's page comes in as meshPage, is receipted, then seen and vanished
        val hers = bea.page(me.getString("gid"), "hello Ann")
        bea.send(hers)
        h.settle(5_000) { h.events("PaddMesh.meshPage").isNotEmpty() }
        assertEquals(hers.getString("id"), h.events("PaddMesh.meshPage").single().optString("id"))
        // Delivery and seen receipts go back to Bea as pages with "st" set.
        assertNotNull(bea.next { it.optString("st") == "delivered" })
        h.call("PaddMesh.seen", JSONObject().put("id", hers.getString("id")))
        assertNotNull(bea.next { it.optString("st") == "seen" })
        h.call("PaddMesh.vanish", JSONObject().put("id", hers.getString("id")))
        h.settle(500)
        val got = h.call("PaddMesh.items").getJSONObject("data").getJSONArray("got").getJSONObject(0)
        // After vanish, the received item stays listed but is flagged gone.
        assertTrue(got.optBoolean("gone"))
        // a boosted page goes out at once to the linked peer
        val boosted = bea.page(bea.id, "urgent").put("from", me)
        val b = h.call("PaddMesh.boost", JSONObject().put("envelope", boosted).put("meta", JSONObject().put("recips", JSONArray().put(bea.id))))
        assertEquals(true, b.getJSONObject("data").optBoolean("ok"))
        assertNotNull(bea.next { it.optString("id") == boosted.getString("id") })
    }

    @Test
    fun aPageForAPhoneNotNearIsHeldAndGoesOutWhenItComes() {
        on()
        // Bea is created without near(), so she is not in range.
        val bea = Phone(h.app, "Bea")
        val mine = bea.page(bea.id, "later").put("from", me)
        // With no route, sent is 0 and the page waits in the outbox, counted as 1.
        assertEquals(0, h.call("PaddMesh.send", JSONObject().put("envelope", mine).put("meta", JSONObject().put("recips", JSONArray().put(bea.id))))
            .getJSONObject("data").optInt("sent"))
        assertEquals(1, h.call("PaddMesh.state").getJSONObject("data").optInt("outbox"))
        phones += bea.near()
        // The longer wait covers meeting and linking before the held page goes out.
        assertNotNull(bea.next(30) { it.optString("t") == "page" && it.optString("id") == mine.getString("id") })
    }

    @Test
    fun permissionsAreAskedAndTheSystemScreensOpen() {
        assertEquals(true, h.call("PaddMesh.askPerms").getJSONObject("data").optBoolean("ok"))
        // A dialog answered with Continue comes before the system permission request.
        h.dialog("Continue")
        h.settle(100)
        val asked = shadowOf(h.ctl.get()).lastRequestedPermission
        assertTrue(asked.requestedPermissions.toList().containsAll(MeshService.needed()))
        // granted, with Play services holding theirs, nothing is missing
        h.grant(asked.requestedPermissions)
        val st = h.call("PaddMesh.state").getJSONObject("data")
        // Granted, perms is true and problem is empty.
        assertEquals(true to "", st.optBoolean("perms") to st.optString("problem"))
        h.call("PaddMesh.openGmsSettings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(h.ctl.get()).nextStartedActivity.action)
        h.call("PaddMesh.openLocationSettings")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(h.ctl.get()).nextStartedActivity.action)
        h.call("PaddMesh.batterySettings")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(h.ctl.get()).nextStartedActivity.action)
        h.call("PaddMesh.dim", JSONObject().put("on", true))
        // dim sets the activity window's brightness to 0.01.
        assertEquals(0.01f, h.ctl.get().window.attributes.screenBrightness)
    }

    @Test
    fun theOwnCardIsCheckedAndKeptAndTheGuestKeyKept() {
        // A card sent with a sig is refused.
        val signed = h.call("PaddMesh.setCard", JSONObject().put("card", me).put("sig", "x"))
        assertEquals(false, signed.getJSONObject("data").optBoolean("ok"))
        h.call("PaddMesh.setCard", JSONObject().put("card", me))
        assertEquals(me.getString("gid"), h.call("PaddMesh.card").getJSONObject("data").getJSONObject("card").getString("gid"))
        // The sign key string is 88 characters long.
        assertEquals(88, h.call("PaddMesh.signKey").getJSONObject("data").getString("key").length)
        val jwk = JSONObject().put("kty", "EC").put("crv", "P-256").put("d", "AAAA")
        // The guest key is stored as given, and guestKey returns the same d until forgetGuestKey
        // clears it.
        assertEquals(true, h.call("PaddMesh.setGuestKey", JSONObject().put("jwk", jwk)).getJSONObject("data").optBoolean("ok"))
        assertEquals("AAAA", h.call("PaddMesh.guestKey").getJSONObject("data").getJSONObject("jwk").getString("d"))
        h.call("PaddMesh.forgetGuestKey")
        assertFalse(h.call("PaddMesh.guestKey").getJSONObject("data").has("jwk"))
    }

    @Test
    fun aGuestAsksToJoinWithTheSignKeyPutIntoItsCard() {
        on()
        // The guest key is set before Bea comes near, so the meeting brings a guestup request.
        h.call("PaddMesh.setGuestKey", JSONObject().put("jwk", JSONObject().put("kty", "EC").put("crv", "P-256").put("d", "AQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQE")))
        val bea = meet()
        val ask = bea.next(30) { it.optString("st") == "guestup" }!!
        val key = h.call("PaddMesh.signKey").getJSONObject("data").getString("key")
        // The request carries the phone's sign key at top level and inside its "from" card, and
        // the stored card gets the same key.
        assertEquals(key to key, ask.getString("sign_key") to ask.getJSONObject("from").getString("sign_key"))
        assertEquals(key, h.call("PaddMesh.card").getJSONObject("data").getJSONObject("card").getString("sign_key"))
    }

    /**
     * QR payload: the JSON text as URL-safe Base64 without padding.
     */
    private fun qr(o: JSONObject) = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(o.toString().toByteArray())

    @Test
    fun aScannedCardIsStoredAndMetAllowChoicesAreKeptAndFindsGoOut() {
        on()
        val bea = Phone.card("Bea")
        val qr = "padd-card:" + qr(JSONObject().put("card", bea).put("sig", ""))
        val added = h.call("PaddMesh.addCard", JSONObject().put("qr", qr)).getJSONObject("data")
        // A scanned card is stored as a peer marked met.
        assertEquals(true, added.getJSONObject("peer").optBoolean("met"))
        // A QR carrying Ann's own card, with no sig field, gets error "bad".
        assertEquals("bad", h.call("PaddMesh.addCard", JSONObject().put("qr", "padd-card:" + qr(JSONObject().put("card", me)))).getJSONObject("data").optString("error"))
        h.call("PaddMesh.allowChoice", JSONObject().put("account", bea.getString("gid")).put("email", "guest:x").put("state", "allowed"))
        // The allow choice is stored in the MeshStore's "allow" array with its state.
        assertEquals("allowed", MeshStore.get(h.app).read { it.getJSONArray("allow").getJSONObject(0).getString("state") })
        val cy = meet("Cy")
        val f = h.call("PaddMesh.find", JSONObject().put("username", "@Dan")).getJSONObject("data")
        // "@Dan" gives the same query as findQ("dan").
        assertEquals(MeshCard.findQ("dan"), f.getString("q"))
        // The find query is sent to the linked phone Cy.
        assertNotNull(cy.next { it.optString("t") == "find" && it.optString("q") == MeshCard.findQ("dan") })
    }

    @Test
    fun theAppIsHandedOnThroughTheFileProvider() {
        val r = h.call("PaddMesh.shareApp").getJSONObject("data")
        assertEquals(true, r.optBoolean("ok"))
        h.settle(500)
        // The started activity is a chooser whose EXTRA_INTENT holds the send intent with the APK
        // stream.
        val chooser = shadowOf(h.ctl.get()).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        // The APK is shared through the app's ".fileprovider" authority.
        assertEquals(h.app.packageName + ".fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith(Brand.APK_NAME))
    }

    @Test
    fun aStationRunsTheRelayServiceAndReportsItsState() {
        shadowOf(h.app).grantPermissions(*MeshService.needed().toTypedArray())
        // With permissions granted, startStation reports perms true.
        assertEquals(true, h.call("PaddMesh.startStation", JSONObject().put("name", "Town  hall")).getJSONObject("data").optBoolean("perms"))
        h.settle(2_000) { RelayService.running && MeshCore.active }
        val st = h.call("PaddMesh.stationState").getJSONObject("data")
        assertEquals(true, st.optBoolean("running"))
        // A station runs RelayService instead of MeshService.
        assertFalse(MeshService.running)
        h.call("PaddMesh.stopStation")
        h.settle(2_000) { !RelayService.running }
        assertFalse(RelayService.running)
    }

    @Test
    fun theRangeTestPingsLinkedPhonesAndMarksTheDistance() {
        on()
        val bea = meet()
        h.call("PaddMesh.rangeStart")
        assertNotNull(bea.next { it.optString("t") == "ping" })
        h.settle(3_000)
        assertEquals(1, h.call("PaddMesh.rangeMark", JSONObject().put("m", 20)).getJSONObject("data").optInt("n"))
        assertEquals("bad", h.call("PaddMesh.rangeMark", JSONObject().put("m", -1)).getJSONObject("data").optString("error"))
        h.call("PaddMesh.rangeStop")
        assertTrue(h.call("PaddMesh.takeLog").getJSONObject("data").getJSONArray("lines").toString().contains("range: 20 m · bt "))
    }

    @Test
    fun anOnlineRelaySyncsWithTheServerAndHoldsAGuestsPageOnTheMesh() = gateway(aware = false) { base, bea ->
        val toCy = bea.page(Phone.card("Cy").getString("gid"), "for Cy")
        bea.send(toCy)
        // gw() gains "since" once the gateway has synced with the stub server.
        h.settle(15_000) { MeshStore.get(h.app).gw()?.has("since") == true }
        // the gateway synced with the server; a guest's page is held for Cy and stays on the mesh
        assertTrue(MeshStore.get(h.app).gw()?.has("since") == true)
        val now = System.currentTimeMillis()
        assertEquals(toCy.getString("id"), MeshRelay.all(h.app, now).single().getJSONObject("env").getString("id"))
        // The held page is kept on the mesh: nothing is uploadable, and the server state never
        // contains its id.
        assertEquals(0, MeshCore.uploadable(h.app, now).size)
        assertFalse(Host.fetch("GET", "$base/_stub/state").second.contains(toCy.getString("id")))
    }

    @Test
    fun theChirpGatewayTellsTheRelayWhoIsNearAndTakesALineComingDownForThem() = gateway(aware = true) { base, bea ->
        bea.send(MeshChirp.beacon("z:bea", emptyList()))
        fun chirp() = JSONObject(Host.fetch("GET", "$base/_stub/state").second).getJSONObject("chirp")
        // Waits until the stub server lists acct1 as live and z:bea as near this gateway.
        h.settle(30_000) { chirp().let { it.getJSONArray("live").toString().contains("acct1") && it.optJSONObject("near")?.toString()?.contains("z:bea") == true } }
        assertEquals("[\"acct1\"]", chirp().getJSONArray("live").toString())
        // a far phone's gateway asks for a line to Bea: the relay finds her near this gateway and tells it
        val take = JSONObject().put("t", "chirp-floor").put("op", "take").put("line", "L1far").put("who", "z:far")
            .put("to", JSONArray().put("z:bea")).put("gw", true).put("gsig", "g").put("card", JSONObject()).put("sig", "s")
            .put("keys", JSONArray().put(JSONObject().put("to", "z:bea").put("key_id", "k").put("epk", "e").put("iv", "i").put("ct", "c")))
        // The request is sent as another account, acct2, with the floor message and a gateway
        // name.
        val (code, body) = Host.fetch("POST", "$base/api/relay/chirp/line", JSONObject().put("f", take).put("gwn", "Far").toString(), "padd_session=acct2")
        assertEquals(200, code)
        // The relay answers that z:bea is available.
        assertEquals("[\"z:bea\"]", JSONObject(body).getJSONArray("available").toString())
        // The gateway's log line shows that it took the line coming down for one phone.
        fun told() = ShadowLog.getLogsForTag("ChirpCore").any { it.msg.contains("line down L1far toward 1 phone") }
        h.settle(5_000) { told() }
        assertTrue(told())
    }

    @Test
    fun radioChangesAreDebouncedAndBluetoothOffDropsItsLinks() {
        on()
        val bea = meet()
        h.app.sendBroadcast(Intent(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION))
        h.settle(100)
        // A Wi-Fi state change only schedules wifiLater instead of acting at once.
        assertNotNull(MeshCore.wifiLater)
        // Turning the adapter off and broadcasting the change must drop Bea within 5 s and log
        // that Bluetooth is off.
        shadowOf(h.app.getSystemService(android.bluetooth.BluetoothManager::class.java).adapter).setEnabled(false)
        h.app.sendBroadcast(Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED))
        h.settle(5_000) { !MeshCore.inRange(bea.id) }
        assertFalse(MeshCore.inRange(bea.id))
        assertTrue(h.call("PaddMesh.takeLog").getJSONObject("data").getJSONArray("lines").toString().contains("bluetooth is off"))
    }
}
