// Stand-in for Google Play services' Nearby Connections (play-services-nearby, not served here):
// a small working radio replacement. See connection/ConnectionsClient.kt.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient = ConnectionsClient(context.applicationContext)
}
