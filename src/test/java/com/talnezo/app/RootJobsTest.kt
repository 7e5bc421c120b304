/*
 * Drives the running app through the Host harness, with one test per job of the root plugins and
 * baby care. Each test calls a plugin as "Plugin.method" with JSON arguments and reads "data",
 * "error" or "ok" from the reply. After listen, the events the page would receive can be read
 * back. settle waits for queued work, optionally until a condition holds, and out holds what the
 * WebView side was given, such as evaluated script under "js" and loads under "load". Each test
 * starts its own host and closes it afterwards.
 */
package com.talnezo.app

import android.app.AlarmManager
import android.app.DownloadManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import androidx.core.content.pm.ShortcutManagerCompat
import com.talnezo.app.baby.BabyWidget
import com.talnezo.app.baby.MonitorService
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The root plugins and baby care, one job each, from MainActivity's start. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSwController::class, Host.PageWebView::class])
class RootJobsTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a freshly started host.
     */
    private val h = Host().start()

    /**
     * Closing the host after each test keeps one test's app from carrying into the next.
     */
    @After fun stop() = h.close()

    @Test
    fun appStartsWithEveryPluginTheShellClientAndTheDownloadListener() {
        val act = h.ctl.get()
        // These are the seven plugins the page looks up, and a missing one fails with its name as
        // the assertion message.
        for (p in listOf("PaddAlarms", "PaddShare", "PaddGoogle", "PaddFiles", "PaddPages", "PaddMesh", "PaddBaby"))
            assertNotNull(p, act.bridge.getPlugin(p))
        val web = shadowOf(act.bridge.webView)
        assertEquals("ShellClient", web.webViewClient.javaClass.simpleName)
        assertTrue(web.downloadListener is PaddDownloads)
    }

    @Test
    fun savedFilesArriveWholeUnderASafeNameAndBadDataIsRefused() {
        // The first chunk carries the name and type and gets an id back. The later chunk names
        // that id, and last:true closes the file.
        val first = h.call("PaddFiles.saveFile", JSONObject().put("name", "notes/a:b").put("mime", "text/plain").put("data", "aGVs"))
        val id = first.getJSONObject("data").getString("id")
        val done = h.call("PaddFiles.saveFile", JSONObject().put("id", id).put("data", "bG8=").put("last", true).put("mime", "text/plain"))
        // The name "notes/a:b" loses its directory part, its colon becomes an underscore, and the
        // text/plain type adds ".txt", giving "a_b.txt".
        assertEquals("a_b.txt", done.getJSONObject("data").getString("name"))
        assertEquals("downloads", done.getJSONObject("data").getString("where"))
        // A single final chunk with malformed data is refused, and the reply's ok is false.
        assertFalse(h.call("PaddFiles.saveFile", JSONObject().put("name", "x").put("data", "YQ=Q").put("last", true)).optBoolean("ok"))
        // Sending another chunk to an id whose last chunk has already arrived is refused.
        assertFalse(h.call("PaddFiles.saveFile", JSONObject().put("id", id).put("data", "aGk=")).optBoolean("ok"))
    }

    @Test
    fun webViewDownloadsGoToDownloadManagerOrBackToThePage() {
        val dl = shadowOf(h.ctl.get().bridge.webView).downloadListener
        // An http URL with a Content-Disposition filename goes to DownloadManager under that name,
        // and a toast announces it.
        dl.onDownloadStart("https://app.notes.example/files/r", "UA", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        assertEquals("Saving report.pdf…", ShadowToast.getTextOfLatestToast())
        val dm = shadowOf(h.app.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        // The request id is not handed to the test, so it is found by probing ids 0 to 9.
        val id = (0L..9L).first { dm.getRequest(it) != null }
        // A blob URL does not go to DownloadManager. Instead the page is given script that calls
        // its PaddSaveBlob hook, if one is defined, with the URL. settle lets that script go out.
        dl.onDownloadStart("blob:https://app.notes.example/1", "UA", null, "image/png", 10)
        h.settle(50)
        assertTrue(h.out.any { it.optString("js").startsWith("window.PaddSaveBlob && window.PaddSaveBlob(\"blob:") })
        // the system fetched it and says so
        shadowOf(dm.getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
        // The completion broadcast for that id, sent after the shadow marks the request
        // successful, makes the listener toast where the file went.
        h.app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        h.settle(50)
        assertEquals("Saved to Downloads", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aShareIsTakenOnceAndAnnouncedWhileRunning() {
        // Events are only collected after listen, so this must come before the share arrives.
        h.listen("PaddShare.share")
        // The text is aimed at a page's share shortcut, whose id carries the page id; takeShare
        // later reports it as "p1".
        h.ctl.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look")
            .putExtra(Intent.EXTRA_SHORTCUT_ID, SharePages.shortcutId("p1")))
        h.settle(100)
        // Exactly one event fires, so a share reaching the running app is announced once.
        assertEquals(1, h.events("PaddShare.share").size)
        val got = h.call("PaddShare.takeShare").getJSONObject("data")
        assertEquals("look", got.getString("text"))
        assertEquals("p1", got.getString("page"))
        // A second take returns an empty object, which means each share is handed out only once.
        assertEquals(0, h.call("PaddShare.takeShare").getJSONObject("data").length())
        // a file another app shares arrives with its own name and type
        h.ctl.newIntent(h.intentOf(JSONObject().put("action", Intent.ACTION_SEND_MULTIPLE)
            .put("extras", JSONObject().put(Intent.EXTRA_STREAM, JSONArray().put(JSONObject().put("file", "examples/shopping.txt"))))))
        // settle lets the share arrive before it is taken.
        h.settle(100)
        val file = h.call("PaddShare.takeShare").getJSONObject("data").getJSONArray("files").getJSONObject(0)
        // The file keeps its own name, and the type reported for it is text/plain.
        assertEquals("shopping.txt" to "text/plain", file.getString("name") to file.getString("type"))
    }

    @Test
    fun sharePagesArePublishedAsShareTargets() {
        // Each page becomes a dynamic shortcut in the share category, and an empty title still
        // gets one.
        h.call("PaddShare.setSharePages", JSONObject().put("pages", JSONArray()
            .put(JSONObject().put("id", "p1").put("title", "Anna")).put(JSONObject().put("id", "p2").put("title", ""))))
        val ids = ShortcutManagerCompat.getDynamicShortcuts(h.app).filter { it.categories?.contains(SharePages.CATEGORY) == true }.map { it.id }
        // Shortcut ids are "page:" plus the page id, the form SharePages.pageOf reverses. They are
        // sorted because publish order is not part of the rule.
        assertEquals(listOf("page:p1", "page:p2"), ids.sorted())
    }

    @Test
    fun signInGivesACodeForTheDevicesAccountAndNamesEachFailure() {
        // Without a clientId, sign-in fails with the code "failed".
        assertEquals("failed", h.call("PaddGoogle.signIn").optJSONObject("error")?.optString("code"))
        // The test supplies the device's account through this property, so with it cleared the
        // reply is no_account.
        System.clearProperty("padd.google.account")
        assertEquals("no_account", h.call("PaddGoogle.signIn", JSONObject().put("clientId", "cid")).optJSONObject("error")?.optString("code"))
        System.setProperty("padd.google.account", "anna@example.com")
        try {
            val ok = h.call("PaddGoogle.signIn", JSONObject().put("clientId", "cid")).getJSONObject("data")
            assertEquals("anna@example.com", ok.getString("email"))
            // Only a non-empty code is checked, since its value comes from the sign-in flow.
            assertTrue(ok.getString("code").isNotEmpty())
        } finally { System.clearProperty("padd.google.account") }
    }

    @Test
    fun babyStatePinsANotificationFillsTheWidgetAndQueuesPressesOnce() {
        val awm = shadowOf(AppWidgetManager.getInstance(h.app))
        // A widget instance has to exist for the state call to have something to fill.
        val wid = awm.createWidget(BabyWidget::class.java, R.layout.baby_widget)
        // Turning baby care on pins a notification, fills each widget and arms an alarm on the
        // elapsed-time clock, each of which is checked below.
        h.call("PaddBaby.state", JSONObject().put("name", "Mia").put("baby", "b1").put("on", true))
        val n = h.notifications().single { it.optString("channel") == "baby_pinned" }
        // The pinned notification offers exactly these four actions, in this order.
        assertEquals("[\"Feed\",\"Wet\",\"Poop\",\"Sleep\"]", n.getJSONArray("actions").toString())
        assertEquals("Mia", awm.getViewFor(wid).findViewById<TextView>(R.id.baby_w_name).text.toString())
        // At least one non-waking ELAPSED_REALTIME alarm must be armed.
        assertTrue(shadowOf(h.app.getSystemService(AlarmManager::class.java)).scheduledAlarms.any { it.type == AlarmManager.ELAPSED_REALTIME })
        // This delivers a press the way the notification's action would, with the "act" extra
        // naming the button.
        h.app.sendBroadcast(h.intentOf(JSONObject().put("class", "com.talnezo.app.baby.BabyActionReceiver")
            .put("action", "com.talnezo.app.baby.ACT.wet").put("extras", JSONObject().put("act", "wet"))))
        h.settle(100)
        // The press is queued for the page, and the second take comes back empty, so each press is
        // handed out once.
        assertEquals("wet", h.call("PaddBaby.take").getJSONObject("data").getJSONArray("actions").getJSONObject(0).getString("act"))
        assertEquals(0, h.call("PaddBaby.take").getJSONObject("data").getJSONArray("actions").length())
    }

    /**
     * Sends a POST with the body, or a GET when the body is null, and returns the status with the
     * response text. For a status of 400 or above the text is read from the error stream, because
     * HttpURLConnection throws when inputStream is read on an error status. A missing stream gives
     * "".
     */
    private fun post(url: String, body: String?): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        if (body != null) { c.requestMethod = "POST"; c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        val code = c.responseCode
        return code to ((if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: "")
    }

    @Test
    fun theMonitorAnswersEachPostWithThePagesReply() {
        h.listen("PaddBaby.request")
        // The monitor starts without the camera, and the reply gives the port its local server
        // listens on.
        val port = h.call("PaddBaby.start", JSONObject().put("camera", false)).getJSONObject("data").getInt("port")
        assertNotNull(h.service(MonitorService::class.java))
        // The POST blocks until the page replies, so it runs on another thread while this thread
        // answers the request.
        val reply = Executors.newSingleThreadExecutor().submit<Pair<Int, String>> { post("http://localhost:$port/mon", "{\"cry\":true}") }
        // Waits up to 5 s for the request to reach the page as an event.
        h.settle(5_000) { h.events("PaddBaby.request").isNotEmpty() }
        val req = h.events("PaddBaby.request").single()
        assertEquals("{\"cry\":true}", req.getString("body"))
        // The reply is matched to the waiting request by its rid, and its status and body reach
        // the HTTP client unchanged.
        h.call("PaddBaby.reply", JSONObject().put("rid", req.getString("rid")).put("status", 200).put("body", "{\"seen\":1}"))
        assertEquals(200 to "{\"seen\":1}", reply.get())
        // Any path other than /mon gets a 404.
        assertEquals(404, post("http://localhost:$port/other", null).first)
        // Stopping here ends the monitor before the host closes.
        h.call("PaddBaby.stop")
    }
}
