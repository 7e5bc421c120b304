package com.talnezo.app.baby

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** Home-screen widget for Baby Care. */
class BabyWidget : AppWidgetProvider() {
    override fun onUpdate(c: Context, wm: AppWidgetManager, ids: IntArray) {
        BabyPin.render(c)                      // draws buttons + timestamps, keeps the tick alive
    }
}
