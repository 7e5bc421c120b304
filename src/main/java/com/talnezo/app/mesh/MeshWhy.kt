package com.talnezo.app.mesh

import android.Manifest
import android.os.Build

object MeshWhy {
    /** The permissions mesh proximity needs on the given SDK level. */
    fun gmsWanted(sdk: Int): List<String> = buildList {
        // Fine location is requested on every SDK level.
        add(Manifest.permission.ACCESS_FINE_LOCATION)
        // From API 31, Bluetooth scan, advertise and connect are runtime permissions.
        if (sdk >= Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_ADVERTISE)
            add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        // API 33 adds the Wi-Fi nearby permission.
        if (sdk >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.NEARBY_WIFI_DEVICES)
    }

    /** The wanted permissions not yet granted. */
    fun gmsMissing(sdk: Int, granted: (String) -> Boolean): List<String> =
        gmsWanted(sdk).filter { !granted(it) }

    /** Why the mesh is down, as one word ("play" / "perm" / "gms" / "loc"), the
     *  given problem while active, or "" otherwise. First cause wins. */
    fun why(
        play: Boolean, perms: Boolean, gms: List<String>,
        locationOn: Boolean, active: Boolean, problem: String,
    ): String = when {
        // Order matters. Each earlier cause hides the later ones.
        !play -> "play"
        !perms -> "perm"
        gms.isNotEmpty() -> "gms"
        !locationOn -> "loc"
        // An empty problem while active also yields "".
        active -> problem
        else -> ""
    }

    /** Detail text for a cause: missing permission names, "location off", or the code. */
    fun detail(why: String, gms: List<String>, code: Int): String = when (why) {
        "gms" -> gms.joinToString(", ") { it.substringAfterLast('.') }
        "loc" -> "location off"
        else -> "code $code"
    }
}
