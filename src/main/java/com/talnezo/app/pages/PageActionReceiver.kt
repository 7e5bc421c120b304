package com.talnezo.app.pages

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talnezo.app.mesh.MeshCore
import org.json.JSONObject

/** "Got it" on an urgent page: the ring stops, the notification goes, and the sender hears it. */
class PageActionReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val id = i.getStringExtra("page") ?: return
        PageCore.onHandled(c, id, PageCore.ringConv(c, id))
        val done = goAsync()
        val a = c.applicationContext
        Thread {
            try {
                // A page that came over the mesh is answered there; else the answer goes up as the
                // mesh sends it: a "gotit" body of its own on the page's answer route.
                if (!MeshCore.gotIt(a, id)) PageCore.http(a, "POST", PageCore.view(a) + "/api/pages/$id/answer",
                    JSONObject().put("kind", "gotit").put("id", PagePlan.newId()).put("sent_at", System.currentTimeMillis()).toString())
            } finally { done?.finish() }
        }.start()
    }
}
