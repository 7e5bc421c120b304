package com.talnezo.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Base64
import androidx.core.app.Person
import androidx.core.content.LocusIdCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Receives whatever another app shared into Padd: text and files (or any mix),
 * with files delivered as base64 so the web layer decides what they become.
 *
 * Android hands a share to the activity as an intent at launch and again via
 * onNewIntent when the app is already running. `takeShare` hands the pending
 * share back once; a `share` event signals one that arrived while running.
 */
@CapacitorPlugin(name = "PaddShare")
class PaddSharePlugin : Plugin() {
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private var pending: Pending? = null

    // Ceiling on the total bytes taken from one share; a file over it is
    // dropped here instead of being read whole into memory.
    private val MAX_BYTES = 20L * 1024 * 1024

    override fun load() {
        // A share launches the activity with the intent already set, so it is
        // present here too — not only in the running case below.
        activity?.intent?.let { capture(it) }
    }

    // The worker goes with the bridge; a recreated activity brings a new plugin and worker.
    override fun handleOnDestroy() { io.shutdown() }

    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)
        if (capture(intent)) notifyListeners("share", JSObject(), true)
    }

    /** Reads a share intent into a pending `Pending`, then neutralises the
     * intent. Returns true when there was something to take.
     *
     * The intent is reset to MAIN so any later read of it finds no share. */
    private fun capture(i: Intent): Boolean {
        val action = i.action
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return false

        val uris = mutableListOf<Uri>()
        if (action == Intent.ACTION_SEND) {
            streamOf(i)?.let { uris.add(it) }
        } else {
            uris.addAll(streamsOf(i))
        }

        // The target page arrives as a shortcut id when a page's share-sheet
        // target was pressed; anything without that id means no page.
        // report the launch so the OS credits the shortcut's usage ranking
        val shortcutId = i.getStringExtra(Intent.EXTRA_SHORTCUT_ID)
        val page = SharePages.pageOf(shortcutId) ?: ""
        if (page.isNotEmpty()) {
            try {
                ShortcutManagerCompat.reportShortcutUsed(context, shortcutId!!)
            } catch (_: Exception) {
                // usage reporting only — a failed report must never drop the share
            }
        }

        // which of Padd's share targets was picked, from the component the
        // share resolved to
        val target = SharePages.targetOf(i.component?.className)

        val pend = Pending(
            title = i.getStringExtra(Intent.EXTRA_SUBJECT)
                ?: i.getStringExtra(Intent.EXTRA_TITLE) ?: "",
            text = i.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString() ?: "",
            uris = uris,
            page = page,
            target = target,
        )

        // neutralise: every read from here on (getIntent, getAction) sees no share
        i.action = Intent.ACTION_MAIN
        pending = pend
        return true
    }

    private fun streamOf(i: Intent): Uri? =
        if (Build.VERSION.SDK_INT >= 33) {
            i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION") i.getParcelableExtra(Intent.EXTRA_STREAM)
        }

    private fun streamsOf(i: Intent): List<Uri> =
        (if (Build.VERSION.SDK_INT >= 33) {
            i.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION") i.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
        }) ?: emptyList()

    /** Hands back the pending share — title, text and any files base64-encoded
     * — and clears it, or an empty payload when there is none. */
    @PluginMethod
    fun takeShare(call: PluginCall) {
        val pend = pending
        pending = null
        if (pend == null) {
            call.resolve(JSObject())
            return
        }
        // Reading and base64-encoding files is IO + CPU over the whole share;
        // do it on our single IO worker instead of the caller's thread.
        io.execute { buildAndResolve(call, pend) }
    }

    /** Reads the pending share's files off the main thread and resolves it. */
    private fun buildAndResolve(call: PluginCall, pend: Pending) {
        val files = JSArray()
        val resolver = context.contentResolver
        var total = 0L
        for (uri in pend.uris) {
            try {
                var name = "shared"
                var size = -1L
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        c.getString(0)?.let { name = it }
                        if (!c.isNull(1)) size = c.getLong(1)
                    }
                }
                // skip an entry that, with what we already hold, exceeds the
                // ceiling — reading it would only be discarded later
                if (size > 0 && size + total > MAX_BYTES) continue
                val bytes = resolver.openInputStream(uri)?.use { stream -> stream.readBytes() } ?: continue
                if (total + bytes.size > MAX_BYTES) continue // actual size is over the ceiling; drop it
                total += bytes.size
                files.put(
                    JSObject()
                        .put("name", name)
                        .put("type", resolver.getType(uri) ?: "application/octet-stream")
                        .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)),
                )
            } catch (_: Exception) {
                // a file we couldn't read is left out rather than failing the whole share
            }
        }

        call.resolve(
            JSObject()
                .put("title", pend.title)
                .put("text", pend.text)
                .put("url", "")
                .put("files", files)
                .put("page", pend.page)
                // "" = no preference; "pager" = the share came through the
                // PAGER_ALIAS component
                .put("target", pend.target),
        )
    }

    /**
     * Publishes one long-lived dynamic shortcut per chosen page, ranked by
     * position, so each page is offered as a share target.
     *
     * All of Padd's page shortcuts are removed and pushed again, so removed
     * pages drop out and reordering updates rank; long-lived shortcuts whose
     * page is no longer chosen are removed as well.
     */
    @PluginMethod
    fun setSharePages(call: PluginCall) {
        try {
            val ctx = context
            val arr = call.getArray("pages")
            val pages = ArrayList<Pair<String, String>>() // (page, title) pairs
            if (arr != null) {
                for (idx in 0 until arr.length()) {
                    val o = arr.optJSONObject(idx) ?: continue
                    pages.add(o.optString("id", "") to o.optString("title", ""))
                }
            }
            val chosen = SharePages.pick(pages)
            val wanted = chosen.map { SharePages.shortcutId(it.first) }.toSet()

            // Remove every dynamic shortcut we pushed earlier; the chosen ones
            // are pushed again below.
            val ours = ShortcutManagerCompat.getDynamicShortcuts(ctx)
                .filter { it.categories?.contains(SharePages.CATEGORY) == true }
                .map { it.id }
            if (ours.isNotEmpty()) ShortcutManagerCompat.removeDynamicShortcuts(ctx, ours)
            // Those whose page is no longer chosen are also dropped as
            // long-lived shortcuts.
            val stale = ours.filter { it !in wanted }
            if (stale.isNotEmpty()) ShortcutManagerCompat.removeLongLivedShortcuts(ctx, stale)

            // Push each chosen page, ranked by position. Prefer the person +
            // LocusId form; fall back to a plain shortcut if that is rejected,
            // so a share target is always at least published.
            val icon = IconCompat.createWithResource(ctx, R.mipmap.ic_launcher)
            chosen.forEachIndexed { index, (id, title) ->
                val label = title.ifBlank { "Untitled" }
                try {
                    val person = Person.Builder()
                        .setName(label)
                        .setKey(SharePages.personKey(id))
                        .setIcon(icon)
                        .setImportant(true)
                        .build()
                    ShortcutManagerCompat.pushDynamicShortcut(
                        ctx,
                        shortcutBuilder(ctx, id, label, icon, index).setPerson(person).setLocusId(LocusIdCompat(SharePages.shortcutId(id))).build(),
                    )
                } catch (_: Exception) {
                    // Person/LocusId rejected: still publish the plain
                    // shortcut so the page remains a usable share target.
                    ShortcutManagerCompat.pushDynamicShortcut(ctx, shortcutBuilder(ctx, id, label, icon, index).build())
                }
            }
        } catch (_: Exception) {
            // Shortcut registration is best-effort — the call resolves either way.
        }
        call.resolve()
    }

    private fun shortcutBuilder(
        ctx: android.content.Context, id: String, title: String, icon: IconCompat, rank: Int,
    ): ShortcutInfoCompat.Builder =
        ShortcutInfoCompat.Builder(ctx, SharePages.shortcutId(id))
            .setShortLabel(SharePages.shortLabel(title)).setLongLabel(title)
            .setIcon(icon).setLongLived(true).setCategories(setOf(SharePages.CATEGORY)).setRank(rank)
            .setIntent(Intent(Intent.ACTION_VIEW).setClass(ctx, MainActivity::class.java))

    private data class Pending(
        val title: String,
        val text: String,
        val uris: List<Uri>,
        val page: String,
        val target: String = "",
    )
}
