package com.talnezo.app

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The offline shell: updated from the service host while online, served from the saved copy while offline. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSwController::class, Host.PageWebView::class])
class ShellJobTest {
    private fun req(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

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
            val web = h.ctl.get().bridge.webView
            val client = shadowOf(web).webViewClient
            val index = client.shouldInterceptRequest(web, req("https://app.notes.example/?x=1"))
            assertTrue(index.data.readBytes().decodeToString().contains("?v=1.2.0"))
            assertEquals("go()", client.shouldInterceptRequest(web, req("https://app.notes.example/app.js?v=1.2.0")).data.readBytes().decodeToString())
            // a failing main-frame load of the service host reloads the app once
            client.onReceivedError(web, req("https://app.notes.example/"), object : WebResourceError() {
                override fun getErrorCode() = -2
                override fun getDescription() = "offline"
            })
            h.settle(100)
            assertEquals(h.ctl.get().bridge.appUrl, shadowOf(web).lastLoadedUrl)
            client.onPageFinished(web, "https://app.notes.example/")
            h.settle(50)
            assertTrue(h.out.any { it.optString("js").startsWith("(async()=>{try{if(!window.caches") })
            h.close()
        } finally { srv.stop() }
    }
}
