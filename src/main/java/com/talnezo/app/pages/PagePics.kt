package com.talnezo.app.pages

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Base64
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Round page pictures: the stored per-version pic of an account, center-cropped onto a
 * circle, or an initial tile as the fallback. Pics are stored per (account, version) in
 * the app's pagepics directory.
 */
object PagePics {
    /** square icon size in pixels */
    const val ICON_PX = 192
    private val lock = Any()
    private const val WANT = "picwant"

    /** palette for art glyphs, indexed by the art's "c" field */
    val ART_COLORS = listOf("#D9342B", "#d8d8d8", "#32D74B", "#FFB340", "#7A4FD0", "#0E7C86", "#1F4FC8", "#C2571A")

    private fun dir(c: Context): File = File(c.applicationContext.filesDir, "pagepics").also { it.mkdirs() }

    private fun prefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences("padd_pages", Context.MODE_PRIVATE)

    /** the stored pic for the version → bitmap; null when none is stored */
    fun bitmap(c: Context, account: String, v: Int): Bitmap? {
        val name = PagePlan.picFile(account, v) ?: return null
        val f = File(dir(c), name)
        // An unreadable or undecodable file yields null, and callers fall back to the initial
        // tile.
        return try { if (f.isFile) BitmapFactory.decodeFile(f.path) else null } catch (_: Exception) { null }
    }

    /** [account] version's round pic, else the initial tile; a missing pic for v > 0 is
     *  queued with [want]. */
    fun round(c: Context, account: String, v: Int, email: String, name: String, px: Int): Bitmap? {
        val b = bitmap(c, account, v)
        // Version 0 is never queued.
        if (b == null && v > 0) want(c, account, v)
        return draw(b, email, name, px)
    }

    /** [account] round icon from the newest stored pic, else the initial tile */
    fun roundNewest(c: Context, account: String, email: String, name: String, px: Int): Bitmap? =
        draw(newest(c, account), email, name, px)

    /** [account] ring icon: newest stored pic → art → the initial tile, as chosen by
     *  [PagePlan.ringPicChoice]. */
    fun ringRound(c: Context, account: String, email: String, name: String, px: Int, art: () -> JSONObject?): Bitmap? {
        val pic = newest(c, account)
        // art() is only invoked when no stored pic exists.
        val a = if (pic == null) art() else null // lazy: collects only when needed
        return when (PagePlan.ringPicChoice(pic != null, a)) {
            PagePlan.RingPic.HANDED -> draw(pic, email, name, px)
            // ART must only be chosen with non-null art, otherwise a!! throws.
            PagePlan.RingPic.ART -> draw(artBitmap(a!!, 336), email, name, px)
            PagePlan.RingPic.INITIAL -> draw(null, email, name, px)
        }
    }

    /** [art]'s glyph rows ("t", newline-separated), color index ("c") and dimension ("d")
     *  → a square bitmap on black, text size fitted to the canvas by the font's advance. */
    fun artBitmap(art: JSONObject, px: Int): Bitmap {
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.BLACK)
        val rows = art.optString("t").split("\n")
        val dim = art.optInt("d", 1)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            // An out-of-range "c" is clamped to the nearest palette end. A missing "c" uses index
            // 1.
            color = Color.parseColor(ART_COLORS[art.optInt("c", 1).coerceIn(0, ART_COLORS.lastIndex)])
        }
        // measure the glyph advance per unit of text size
        p.textSize = 100f
        // Measuring at size 100 gives the advance per unit of size. An "M" 60 wide at 100 gives
        // 0.6.
        val advance = p.measureText("M") / 100f
        val adv = if (advance > 0f) advance else 0.62f // fallback when the font measures nothing
        p.textSize = PagePlan.ringArtFit(dim, rows.size, px, adv)
        val lineH = p.textSize * 1.1f
        // ascent() is negative, so subtracting it moves the baseline down. For px = 336, 3 rows
        // and lineH = 44, the block top is at 102.
        var baseline = (px - rows.size * lineH) / 2f - p.ascent() // vertically centered
        for (row in rows) {
            canvas.drawText(row, px / 2f, baseline, p)
            baseline += lineH
        }
        return bmp
    }

    private fun draw(pic: Bitmap?, email: String, name: String, px: Int): Bitmap {
        val out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val r = px.toFloat()
        if (pic != null) {
            canvas.drawOval(RectF(0f, 0f, r, r), p) // the circle mask
            // SRC_IN keeps the bitmap only where the oval was drawn, so the corners stay
            // transparent.
            p.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            // Crops the largest centered square, then scales it to px. A 640×480 pic gives s = 480
            // and the source rect (80, 0, 560, 480).
            val s = minOf(pic.width, pic.height) // smallest-side center crop, no zoom
            canvas.drawBitmap(
                pic,
                Rect((pic.width - s) / 2, (pic.height - s) / 2, (pic.width + s) / 2, (pic.height + s) / 2),
                Rect(0, 0, px, px), p
            )
        } else {
            // Lowercased so the same address in any letter case gets the same color.
            p.color = PagePlan.colorOf(email.lowercase())
            canvas.drawOval(RectF(0f, 0f, r, r), p)
            p.color = 0xFFFFFFFF.toInt()
            p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            p.textSize = r * 0.42f
            p.textAlign = Paint.Align.CENTER
            // ascent is negative and descent positive, so this centers the glyph box on r/2.
            val baseline = r / 2f - (p.descent() + p.ascent()) / 2f // vertically centered
            canvas.drawText(PagePlan.initialOf(name), r / 2f, baseline, p)
        }
        return out
    }

    /** queues a wanted (account, v) pic; versions without a pic file name are skipped,
     *  duplicates are ignored. */
    fun want(c: Context, account: String, v: Int) {
        if (PagePlan.picFile(account, v) == null) return
        synchronized(lock) {
            // Stored JSON that does not parse restarts the queue as empty.
            val a = try { JSONArray(prefs(c).getString(WANT, "[]")) } catch (_: Exception) { JSONArray() }
            for (i in 0 until a.length()) a.optJSONObject(i)?.let {
                // This return leaves the whole function, so a duplicate writes nothing back.
                if (it.optString("account") == account && it.optInt("v") == v) return
            }
            a.put(JSONObject().put("account", account).put("v", v))
            // bound it to the newest 20
            val bounded = JSONArray()
            // Keeps only the last 20 entries. With 21 entries, indices 1..20 are copied and the
            // oldest is dropped.
            for (i in maxOf(0, a.length() - 20) until a.length()) bounded.put(a.get(i))
            prefs(c).edit().putString(WANT, bounded.toString()).apply()
        }
    }

    /** the want queue as a JSON array string */
    fun wanted(c: Context): String = prefs(c).getString(WANT, "[]") ?: "[]"

    /** stores a pics response (written to .tmp, then renamed into the pagepics dir), drops
     *  every other file of each account, then clears the want queue. Untrusted input:
     *  base64 + size caps + filename-by-construction. */
    fun saveAll(c: Context, json: String) {
        // A response that does not parse is ignored entirely, and the want queue is left as is.
        val arr = try { JSONArray(json) } catch (_: Exception) { return }
        val d = dir(c)
        synchronized(lock) {
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                val account = e.optString("account", "")
                val v = e.optInt("v", 0)
                val name = PagePlan.picFile(account, v) ?: continue
                val f = File(d, name)
                // An already stored file is never overwritten, but the supersede step below still
                // runs for it.
                if (!f.isFile) {
                    val bytes = try { Base64.decode(e.optString("jpeg", ""), Base64.DEFAULT) } catch (_: Exception) { null } ?: continue
                    // Decoded payloads under 4 bytes or over 65536 bytes are skipped.
                    if (bytes.size < 4 || bytes.size > 64 * 1024) continue
                    // Writing to .tmp and then renaming means f only ever appears with complete
                    // contents. If the rename fails, the tmp file is removed and nothing is
                    // stored.
                    val tmp = File(d, "$name.tmp")
                    try {
                        tmp.writeBytes(bytes)
                        if (!tmp.renameTo(f)) tmp.delete()
                    } catch (_: Exception) { tmp.delete(); continue }
                }
                // supersede: drop the account's other stored pics
                d.listFiles()?.filter { it.name.startsWith("$account-") && it.name != name }?.forEach { it.delete() }
            }
            // The queue is cleared once per batch, whatever subset of entries was actually stored.
            prefs(c).edit().putString(WANT, "[]").apply()
        }
    }

    /** newest stored pic for an account: saveAll keeps one file per account */
    fun newest(c: Context, account: String): Bitmap? {
        if (PagePlan.picFile(account, 1) == null) return null
        val f = dir(c).listFiles()?.firstOrNull { it.name.startsWith("$account-") && !it.name.endsWith(".tmp") } ?: return null
        return try { BitmapFactory.decodeFile(f.path) } catch (_: Exception) { null }
    }

}
