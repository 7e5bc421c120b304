/*
 * Implements the WebView's download callback: it sends each download either to the page's own save
 * function or to the system DownloadManager, and shows a toast when a managed download completes.
 * onDownloadStart picks the route, and for DownloadManager it enqueues a request and records the
 * returned id in ids. The done receiver removes that id when the completion broadcast arrives. The
 * receiver is registered in the constructor and is undone by release(), which ignores errors if it
 * is already unregistered. Both sides touch ids only while synchronized on it.
 */
package com.talnezo.app

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * Downloads, two paths. Direct https URLs go to Downloads through the system
 * DownloadManager (background, notification, "Saved to Downloads"). Anything else
 * (`blob:` URLs and in-app `/_drive/` files) is handed back to the page's
 * `window.PaddSaveBlob` to save.
 */
class PaddDownloads(private val activity: Activity, private val web: WebView) : DownloadListener {

    /**
     * Ids returned by enqueue for downloads started here. The completion broadcast covers every
     * download, so only ids found in this set get a toast. Each id is removed on its first
     * completion, so a repeated broadcast for it is ignored.
     */
    private val ids = HashSet<Long>()
    private val done = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // The id is -1 when the extra is absent; -1 is never added to ids, so the next check
            // drops such a broadcast.
            val id = i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            if (!synchronized(ids) { ids.remove(id) }) return // not ours
            val mgr = c.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The download counts as failed if the query gives a null cursor, if there is no first
            // row, or if the status is anything other than successful.
            val ok = mgr.query(DownloadManager.Query().setFilterById(id))?.use {
                it.moveToFirst() && it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) ==
                    DownloadManager.STATUS_SUCCESSFUL
            } ?: false
            Toast.makeText(
                c,
                if (ok) "Saved to Downloads" else "Could not save the file.",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    init {
        ContextCompat.registerReceiver(
            activity, done,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED, // sent by the download provider, so it must be exported
        )
    }

    fun release() {
        try { activity.unregisterReceiver(done) } catch (_: Exception) {}
    }

    override fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long,
    ) {
        // The guessed name goes through SaveName.safe with the MIME type before either route uses
        // it, so the page and DownloadManager both get the same cleaned name.
        val name = SaveName.safe(URLUtil.guessFileName(url, contentDisposition, mimetype), mimetype)
        if (!url.startsWith("https:") || url.contains("/_drive/")) {
            // blob: export or in-app /_drive/ file → the page's PaddSaveBlob saves it.
            val js = "window.PaddSaveBlob && window.PaddSaveBlob(" +
                JSONObject.quote(url) + "," + JSONObject.quote(name) + "," + JSONObject.quote(mimetype ?: "") + ")"
            // evaluateJavascript is posted to the UI thread. The quoted arguments arrive as JS
            // string literals, with a null MIME sent as an empty string.
            activity.runOnUiThread { web.evaluateJavascript(js, null) }
            return
        }
        try {
            val req = DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimetype)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // DownloadManager fetches the URL itself, outside the WebView, so the WebView's
            // cookies for that URL and its user agent are copied onto the request.
            CookieManager.getInstance().getCookie(url)?.let {
                req.addRequestHeader("Cookie", it)
            }
            if (userAgent != null) req.addRequestHeader("User-Agent", userAgent)
            if (Build.VERSION.SDK_INT >= 29) {
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            } else {
                // pre-29: the app's own external files dir.
                req.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, name)
            }
            val mgr = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The id is recorded only after enqueue returns, and the receiver ignores any
            // completion whose id is not in the set.
            synchronized(ids) { ids.add(mgr.enqueue(req)) }
            Toast.makeText(activity, "Saving $name…", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any exception while building or enqueueing the request ends here, and no id is
            // recorded.
            Toast.makeText(activity, "Could not save the file.", Toast.LENGTH_SHORT).show()
        }
    }
}
