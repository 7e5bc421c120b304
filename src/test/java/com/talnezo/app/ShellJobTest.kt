package com.talnezo.app

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The offline shell: updated from the service host while online, served from the saved copy while offline. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSwController::class, Host.PageWebView::class])
class ShellJobTest {
    @Test
    fun theShellUpdatesOnlineAndIsServedOfflineWithReloadAndWorkerFix() {
        val srv = Host.serve()
        try {
            Host.fetch("POST", "https://app.notes.example/_stub/shell", JSONObject().put("version", "1.2.0")
                .put("files", JSONObject().put("/", "<html><script src=\"/app.js?v=1.2.0\"></script></html>").put("/app.js?v=1.2.0", "go()")).toString())
            val h = Host().start()
            h.online(true)
            h.ctl.pause().resume()
            val current = File(h.app.filesDir, "shell/current")
            h.settle(5_000) { current.isFile }
            assertEquals("1.2.0", current.readText())
            h.online(false)
            h.advance(2_500)
            // the WebView's loads go through the app's client
            h.load("https://app.notes.example/?x=1")
            assertTrue(h.out.last { it.has("load") }.optString("text").contains("?v=1.2.0"))
            h.load("https://app.notes.example/app.js?v=1.2.0", main = false)
            assertEquals("go()", h.out.last().optString("text"))
            // a failing main-frame load of the service host reloads the app once, from the shell
            h.load("https://app.notes.example/notes/5")
            h.settle(100)
            val reload = h.out.last { it.has("load") }
            assertEquals(h.ctl.get().bridge.appUrl to 200, reload.getString("load") to reload.optInt("status"))
            assertTrue(h.out.any { it.optString("js").startsWith("(async()=>{try{if(!window.caches") })
            h.close()
        } finally { srv.stop() }
    }
}
