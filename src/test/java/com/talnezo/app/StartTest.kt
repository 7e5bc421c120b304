package com.talnezo.app

import android.content.pm.PackageInfo
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSwController::class])
class StartTest {
    @Test
    fun mainActivityStartsWithEveryPlugin() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "124.0.6367.0" })
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (p in listOf("PaddAlarms", "PaddShare", "PaddGoogle", "PaddFiles", "PaddPages", "PaddMesh", "PaddBaby"))
            assertNotNull(p, act.bridge.getPlugin(p))
    }
}
