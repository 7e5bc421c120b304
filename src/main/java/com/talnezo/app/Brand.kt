package com.talnezo.app

/** The host's white-label switches in one place. */
object Brand {
    /**
     * const vals are inlined into every caller at compile time, so changing one needs a full
     * rebuild.
     */
    const val CHIRP = false
    const val CHIRP_RELAY = true
    const val PAGER_ONLY = false
    /** The host line + download filename. */
    const val APP_HOST = "app.notes.example"
    const val APK_NAME = "Padd.apk"
    const val IRC_RING = false

    /** Tone entries as pairs; none are bundled. */
    val TONES: List<Pair<String, String>> = emptyList()

    /** Text passthrough: returns its argument unchanged. */
    @JvmStatic
    fun t(s: String): String = s
}
