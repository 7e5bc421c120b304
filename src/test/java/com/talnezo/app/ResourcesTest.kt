/*
 * Checks under Robolectric that the app's resources load through the R ids the code uses. The
 * widget layout is inflated through RemoteViews, the same route a home-screen widget takes, and
 * the tone, icons, name and style are loaded straight from the application context.
 */
package com.talnezo.app

import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The resources load under the ids the hand-written R gives, as the code uses them. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /**
     * This is the Robolectric application context, shared by both tests.
     */
    private val c: android.content.Context = RuntimeEnvironment.getApplication()

    @Test
    fun babyWidgetAppliesAsBabyPinFillsIt() {
        val rv = RemoteViews(c.packageName, R.layout.baby_widget)
        rv.setTextViewText(R.id.baby_w_name, "Mia")
        // Applying the RemoteViews into a throwaway FrameLayout inflates the real layout, so an id
        // missing from it shows up as a null lookup below.
        val v = rv.apply(c, FrameLayout(c))
        assertEquals("Mia", v.findViewById<TextView>(R.id.baby_w_name).text.toString())
        for (id in listOf(R.id.baby_w_since, R.id.baby_w_feed, R.id.baby_w_wet, R.id.baby_w_poop, R.id.baby_w_sleep))
            assertTrue(v.findViewById<android.view.View>(id) != null)
    }

    @Test
    fun alarmToneOpensUncompressedAndIconsLoad() {
        // openRawResourceFd only works for a raw resource stored uncompressed in the package, so a
        // positive length confirms both that the tone is packaged that way and that it has
        // content.
        c.resources.openRawResourceFd(R.raw.padd_alarm).use { assertTrue(it.length > 0) }
        assertTrue(c.getDrawable(R.drawable.ic_stat_padd) != null)
        assertTrue(c.getDrawable(R.mipmap.ic_launcher) != null)
        assertEquals("Padd", c.getString(R.string.app_name))
        assertEquals("AppTheme.Ring", c.resources.getResourceEntryName(R.style.AppTheme_Ring))
    }
}
