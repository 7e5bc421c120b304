package com.talnezo.app

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Save bytes to the device's Downloads folder. A long save arrives as consecutive
 * base64 chunks under one id — a UUID minted on the native side with the first
 * chunk — kept open until the chunk flagged "last".
 */
@CapacitorPlugin(name = "PaddFiles")
class PaddFilesPlugin : Plugin() {

    /** An open chunked save: where it's writing, and the handle to finish or abandon it. */
    class Open(val name: String, val out: OutputStream, val uri: Uri?, val file: File?)

    /**
     * Saves in progress, keyed by id. Entries leave on the last chunk or on any failure.
     */
    private val open = HashMap<String, Open>()
    /**
     * One thread, so chunks are written strictly in the order calls arrive, never concurrently.
     */
    private val io = Executors.newSingleThreadExecutor()

    // The worker goes with the bridge, after the saves already queued.
    override fun handleOnDestroy() { io.shutdown() }

    @PluginMethod
    fun saveFile(call: PluginCall) {
        val b64 = call.getString("data") ?: ""
        /**
         * An empty id marks the first chunk, which opens a new save. One call with no id and
         * last=true opens, writes and finishes at once.
         */
        var id = call.getString("id") ?: ""
        val last = call.getBoolean("last", false) ?: false
        val name = SaveName.safe(call.getString("name"), call.getString("mime"))
        val mime = call.getString("mime") ?: "application/octet-stream"
        io.execute {
            try {
                // Decoding comes before opening, so bad base64 in a first chunk fails before any
                // file exists.
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                if (id.isEmpty()) {
                    id = UUID.randomUUID().toString()
                    synchronized(open) { open[id] = start(context, name, mime) }
                }
                // An unknown or already finished id rejects.
                val dest = synchronized(open) { open[id] } ?: throw IllegalStateException("no such save")
                dest.out.write(bytes)
                val result = JSObject().put("id", id)
                if (last) {
                    // Removed once finished, so later chunks under this id are rejected; a failed
                    // finish leaves it for the handler below to abandon.
                    finish(context, dest, mime)
                    synchronized(open) { open.remove(id) }
                    // "downloads" for the MediaStore entry, "app" for the files-dir fallback.
                    result.put("name", dest.name).put("where", if (dest.uri != null) "downloads" else "app")
                }
                call.resolve(result)
            } catch (e: Exception) {
                // Anything mid-save is abandoned and its partial file removed.
                synchronized(open) { open.remove(id) }?.let { abandon(context, it) }
                call.reject("Could not save the file: ${e.message ?: e.javaClass.simpleName}")
            }
        }
    }

    companion object {
        /**
         * Open `name` for writing. From API 29 it is a pending MediaStore entry in
         * Downloads; before that it's the app's own files dir, with a numbered name
         * when the file already exists.
         */
        fun start(ctx: Context, name: String, mime: String): Open {
            if (Build.VERSION.SDK_INT >= 29) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, mime)
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    // The entry stays hidden from other apps until finish sets this back to 0.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw IllegalStateException("Downloads refused the file")
                val out = ctx.contentResolver.openOutputStream(uri, "w")
                    ?: throw IllegalStateException("Downloads did not open")
                return Open(name, out, uri, null)
            } else {
                // The external dir is null when storage is unavailable, so internal filesDir is
                // used instead.
                val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: ctx.filesDir
                dir.mkdirs()
                var file = File(dir, name)
                var i = 1
                // Tries numbered(name, 1), then 2, and so on until a free name is found.
                while (file.exists()) {
                    file = File(dir, SaveName.numbered(name, i++))
                }
                // The final name can differ from the one requested, so it is taken from the file.
                return Open(file.name, file.outputStream(), null, file)
            }
        }

        /** The save is complete: clear its pending flag or, for a plain file,
         *  index it with the media scanner. */
        fun finish(ctx: Context, o: Open, mime: String) {
            // Closed first so every byte is flushed before the entry becomes visible or is
            // scanned.
            o.out.close()
            o.uri?.let { uri ->
                ctx.contentResolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
                // MediaStore entries are already indexed and skip the scanner.
                return
            }
            o.file?.let { MediaScannerConnection.scanFile(ctx, arrayOf(it.absolutePath), arrayOf(mime), null) }
        }

        /** The save failed halfway: close it and delete the partial file. */
        fun abandon(ctx: Context, o: Open) {
            // Each step is caught separately so a failed close still deletes the partial file.
            try { o.out.close() } catch (_: Exception) {}
            try {
                if (o.uri != null) ctx.contentResolver.delete(o.uri, null, null)
                else o.file?.delete()
            } catch (_: Exception) {}
        }
    }
}
