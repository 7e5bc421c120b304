package com.talnezo.app.pages

/** User prefs for pages: quiet hours and whether urgent rings sound during them. */
data class PagePrefs(
    val quietFrom: String = "",
    val quietTo: String = "",
    val urgentRingsInQuiet: Boolean = true,
)
