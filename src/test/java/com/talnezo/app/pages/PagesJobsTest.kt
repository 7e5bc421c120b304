/*
 * Runs each PaddPages bridge job against the app opened through Host under Robolectric. Tests open
 * the page with a JSON config, call bridge methods through h.call, and inspect h.out for evaluated
 * scripts and call replies. Tests that need a server first run signedIn. It starts Host.serve,
 * seeds conversation c1 and acct2's record through the _stub endpoints, and sets acct1's session
 * cookie before opening the page. Pages are posted as acct2 and fetched only after push, so
 * assertions wait with h.settle before reading notifications or server state.
 */
package com.talnezo.app.pages

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.util.Base64
import android.view.WindowManager
import android.webkit.CookieManager
import com.talnezo.app.Host
import com.talnezo.app.ShadowSwController
import com.talnezo.app.alarms.RingService
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The PaddPages jobs, one each, from MainActivity's start; the server is the service host stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSwController::class, Host.PageWebView::class])
class PagesJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly started host.
     */
    private val h = Host().start()
    /**
     * Only signedIn sets this. Tests that never serve leave it null, and stop then skips it.
     */
    private var srv: stubhost.ServiceHost? = null
    private val base = "https://app.notes.example"

    @After fun stop() { h.close(); srv?.stop() }

    /**
     * Substring match over every recorded js entry, so part can be any fragment of an evaluated
     * script.
     */
    private fun js(part: String) = h.out.any { it.optString("js").contains(part) }

    /** The page is up at the stand-in, signed in as acct1, who shares conversation c1 with acct2. */
    private fun signedIn() {
        srv = Host.serve()
        // Conversation c1 holds acct1 and acct2, so a page that acct2 posts to c1 reaches the
        // signed-in acct1.
        Host.fetch("POST", "$base/_stub/conv", JSONObject().put("id", "c1").put("members", JSONArray()
            .put(JSONObject().put("account", "acct1").put("email", "a@x.example")).put(JSONObject().put("account", "acct2").put("email", "b@x.example"))).toString())
        // acct2's record: the name Bea and av 2 come back later as the notification title and as v
        // 2 among the wanted pictures.
        Host.fetch("POST", "$base/_stub/keys", JSONObject().put("account", "acct2").put("email", "b@x.example").put("name", "Bea").put("av", 2).toString())
        // The cookie has to be set before open so that the page loads signed in as acct1.
        CookieManager.getInstance().setCookie(base, "padd_session=acct1")
        h.open(JSONObject().put("PaddPages", true).put("url", "$base/"))
        h.settle(3_000) { PageCore.view(h.app) == base }
    }

    /**
     * Posted with acct2's session cookie, so acct2 is the sender.
     */
    private fun page(id: String, conv: String = "c1", urgent: Boolean = false) =
        Host.fetch("POST", "$base/api/pages", JSONObject().put("id", id).put("conv", conv).put("kind", "text").put("urgent", urgent).toString(), "padd_session=acct2")

    private fun push() {
        // Starts PagePushService directly with the messaging action and no payload beyond the
        // extra t=page.
        h.app.startService(Intent("com.google.firebase.MESSAGING_EVENT").setClass(h.app, PagePushService::class.java).putExtra("t", "page"))
    }

    private val id1 = "AAAAAAAAAAAAAAAAAAAAA1"
    private val id2 = "AAAAAAAAAAAAAAAAAAAAA2"

    @Test
    fun aReadyPageGetsTheServerItsStateAndTheTokenAndADeepLinkOpens() {
        // The stored mute list ["c9"] is expected to reach PageCore once the page is ready, which
        // is marked by a registerFcm( call.
        h.open(JSONObject().put("PaddPages", true).put("url", "$base/pages")
            .put("localStorage", JSONObject().put("padd.pages.mutes", "[\"c9\"]").put("padd.pages.prefs", "{\"quietFrom\":\"22:00\"}")))
        h.settle(3_000) { js("registerFcm(") }
        assertEquals(base, PageCore.view(h.app))
        assertTrue(PageCore.muted(h.app, "c9"))
        assertTrue(js("window.PaddPages.pics("))
        // newIntent hands the deep link to the running activity. The activity is expected to set
        // location.hash, passing the hash and the text as arguments.
        h.ctl.newIntent(PageCore.openIntent(h.app, "#pages/c1", "On my way", null, null))
        h.settle(2_000) { js("location.hash = h") }
        // The hash's slash is expected to be escaped as \/ inside the quoted argument.
        assertTrue(h.out.any { it.optString("js").endsWith("(\"#pages\\/c1\", \"On my way\")") })
        // a link to a user's page, opened outside the app, reaches it
        h.screen(Intent(Intent.ACTION_VIEW, Uri.parse("$base/@Bea")).addCategory(Intent.CATEGORY_BROWSABLE))
        // A browsable VIEW of $base/@Bea is expected to reach the page as the lowercase hash
        // #@bea.
        h.settle(2_000) { js("#@bea") }
        assertTrue(js("#@bea"))
    }

    @Test
    fun pushStateAndRegistrationAnswerWithAToken() {
        // the prompt is answered and the page's call resolves
        assertTrue(h.call("PaddPages.askNotifications", wait = 500).optBoolean("pending"))
        // Granting the permission resolves the call that first replied pending. Its last reply
        // then carries granted true.
        h.grant(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
        h.settle(200)
        assertEquals(true, h.out.last { it.optString("call") == "PaddPages.askNotifications" }.optJSONObject("data")?.optBoolean("granted"))
        val fix = h.call("PaddPages.fcmFix").getJSONObject("data")
        assertTrue(fix.getString("token").length > 20)
    }

    /**
     * Gives exactly 32 bytes: a longer array keeps its last 32, which drops a sign byte, and a
     * shorter one gets leading zeros.
     */
    private fun c32(b: BigInteger) = b.toByteArray().let { if (it.size >= 32) it.copyOfRange(it.size - 32, it.size) else ByteArray(32 - it.size) + it }
    /**
     * Base64url without padding or wraps, the encoding used for d, x and y below.
     */
    private fun u(b: ByteArray) = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    @Test
    fun aPageKeyIsKeptUntilForgotten() {
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val x = c32((kp.public as ECPublicKey).w.affineX); val y = c32((kp.public as ECPublicKey).w.affineY)
        val kid = PageSeal.kidOf(PageSeal.rawOf(x, y))
        val key = JSONObject().put("account", "acct1").put("kid", kid).put("d", u(c32((kp.private as ECPrivateKey).s))).put("x", u(x)).put("y", u(y))
        // A copy whose kid does not match the key is refused. Copying leaves key unchanged for the
        // next call.
        assertEquals(false, h.call("PaddPages.setPageKey", JSONObject(key.toString()).put("kid", "0000000000000000")).getJSONObject("data").getBoolean("ok"))
        assertEquals(true, h.call("PaddPages.setPageKey", key.put("words", false)).getJSONObject("data").getBoolean("ok"))
        assertEquals(kid, PageKey.load(h.app)?.kid)
        h.call("PaddPages.forgetPageKey")
        assertNull(PageKey.load(h.app))
    }

    @Test
    fun fetchedPagesAreHandedOverOnceAndHandledOnesLeaveTheTray() {
        signedIn()
        page(id1)
        push()
        h.settle(5_000) { h.notifications().isNotEmpty() }
        // The first call hands over the page and the second returns none, so each page is handed
        // over once.
        val pages = h.call("PaddPages.pagesFetched").getJSONObject("data").getJSONArray("pages")
        assertEquals(id1, pages.getJSONObject(0).getString("id"))
        assertEquals(0, h.call("PaddPages.pagesFetched").getJSONObject("data").getJSONArray("pages").length())
        h.call("PaddPages.handled", JSONObject().put("id", id1).put("conv", "c1"))
        // Marking the page handled removes its notification from the padd_pages channel.
        assertTrue(h.notifications().none { it.optString("channel") == "padd_pages" })
    }

    @Test
    fun mutedConversationsStayQuietAndWordsOffHideTheText() {
        signedIn()
        // Mutes and words are set before any page arrives. c9 is seeded afterwards with the same
        // two members.
        h.call("PaddPages.setMutes", JSONObject().put("json", "[\"c9\"]"))
        h.call("PaddPages.setWords", JSONObject().put("on", false))
        Host.fetch("POST", "$base/_stub/conv", JSONObject().put("id", "c9").put("members", JSONArray()
            .put(JSONObject().put("account", "acct1")).put(JSONObject().put("account", "acct2"))).toString())
        page(id1, "c9"); page(id2, "c1")
        push()
        h.settle(5_000) { h.notifications().isNotEmpty() }
        // The extra 300 ms gives a late notification for the muted page time to show up before
        // counting.
        h.settle(300)
        val shown = h.notifications().filter { it.optString("channel") == "padd_pages" }
        assertEquals(1, shown.size)
        // With words off, the shown text is the fixed "Paged you" rather than the page's text.
        assertEquals("Paged you", shown[0].getString("text"))
    }

    @Test
    fun aSendersPictureIsAskedOfThePageStoredAndRounded() {
        signedIn()
        page(id1)
        push()
        h.settle(5_000) { PagePics.wanted(h.app) != "[]" }
        // wanted is a JSON string, and its v 2 comes from acct2's av in signedIn.
        assertEquals("[{\"account\":\"acct2\",\"v\":2}]", PagePics.wanted(h.app))
        // An 8 by 8 PNG is sent in the jpeg field. It is stored as acct2-2.jpg, account then
        // version.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        h.call("PaddPages.savePics", JSONObject().put("pics", JSONArray().put(JSONObject().put("account", "acct2").put("v", 2)
            .put("jpeg", Base64.encodeToString(png, Base64.NO_WRAP)))))
        assertTrue(File(h.app.filesDir, "pagepics/acct2-2.jpg").isFile)
        assertNotNull(PagePics.newest(h.app, "acct2"))
        // The rounded icon comes out ICON_PX wide, whatever the 8-pixel source.
        assertEquals(PagePics.ICON_PX, PagePics.roundNewest(h.app, "acct2", "b@x.example", "Bea", PagePics.ICON_PX)!!.width)
    }

    @Test
    fun soundsListWhatShipsAndRefuseUnknownTones() {
        val got = h.call("PaddPages.soundsGet").getJSONObject("data")
        assertEquals("default", got.getString("page"))
        assertEquals(0, got.getJSONArray("tones").length())
        h.call("PaddPages.soundsSet", JSONObject().put("which", "page").put("key", "chime"))
        // chime is not a shipped tone, so the setting is refused and page keeps default.
        assertEquals("default", PageSounds.saved(h.app, "page"))
        assertEquals(true, h.call("PaddPages.soundPreview", JSONObject().put("which", "urgent").put("key", "default")).getJSONObject("data").getBoolean("ok"))
    }

    @Test
    fun theScreenIsSecuredAndReleased() {
        val w = h.ctl.get().window
        h.call("PaddPages.secure", JSONObject().put("on", true))
        assertTrue(w.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        h.call("PaddPages.secure", JSONObject().put("on", false))
        assertFalse(w.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun batteryAndDoNotDisturbSettingsAreReadAndOpened() {
        assertEquals(false, h.call("PaddPages.battState").getJSONObject("data").getBoolean("exempt"))
        h.call("PaddPages.openBattery")
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(h.ctl.get()).nextStartedActivity.action)
        assertEquals(false, h.call("PaddPages.dndState").getJSONObject("data").getBoolean("granted"))
        val nm = h.app.getSystemService(NotificationManager::class.java)
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        assertEquals(true, h.call("PaddPages.dndState").getJSONObject("data").getBoolean("granted"))
        // Once DND access is granted, the urgent channel is padd_urgent_dnd and padd_urgent no
        // longer exists.
        assertNotNull(nm.getNotificationChannel("padd_urgent_dnd"))
        assertNull(nm.getNotificationChannel("padd_urgent"))
        h.call("PaddPages.openDnd")
        assertEquals("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", shadowOf(h.ctl.get()).nextStartedActivity.action)
    }

    @Test
    fun aPushShowsNewPagesAndSharedNotes() {
        signedIn()
        page(id1)
        Host.fetch("POST", "$base/api/shared", JSONObject().put("id", "n1").put("to", JSONArray().put("acct1")).toString(), "padd_session=acct2")
        push()
        // Waits for both notifications, one for the page and one for the shared note.
        h.settle(5_000) { h.notifications().size >= 2 }
        val n = h.notifications()
        assertEquals("Bea", n.single { it.optString("channel") == "padd_pages" }.getString("title"))
        // The shared note's title uses the sender's email, while the page's title uses the name
        // Bea.
        assertEquals("b@x.example shared a note with you", n.single { it.optString("channel") == "padd_shared" }.getString("title"))
    }

    @Test
    fun anUrgentPageRingsAndGotItStopsTheRingAndAnswers() {
        signedIn()
        page(id1, urgent = true)
        push()
        h.settle(5_000) { RingService.getRinging().isNotEmpty() }
        // The ring id is derived from the page id, and only that ring plays.
        assertEquals(listOf(PagePlan.ringOfPage(id1)), RingService.getRinging())
        val ring = shadowOf(h.service(RingService::class.java)).lastForegroundNotification
        assertEquals(listOf("Got it", "On my way", "Open"), ring.actions.map { it.title.toString() })
        // Firing Got it, the first action, is expected to stop the ring and post an answer to the
        // server.
        ring.actions[0].actionIntent.send()
        // Waits until no ring plays and the server's first page lists an answer.
        h.settle(5_000) { RingService.getRinging().isEmpty() && JSONObject(Host.fetch("GET", "$base/_stub/state").second)
            .getJSONArray("pages").getJSONObject(0).getJSONArray("answers").length() > 0 }
        assertTrue(RingService.getRinging().isEmpty())
        val answer = JSONObject(Host.fetch("GET", "$base/_stub/state").second).getJSONArray("pages").getJSONObject(0).getJSONArray("answers").getJSONObject(0)
        assertEquals("gotit", answer.getString("kind"))
    }
}
