package com.talnezo.app.pages

import android.util.Base64
import com.talnezo.app.Brand
import java.security.SecureRandom
import org.json.JSONObject

/**
 * Pure page rules: links, push registration backoff, picture files, ring ids, hashes the web app
 * opens, the urgent channel tier, quiet hours and whether a page rings. No Android state.
 */
object PagePlan {
    private const val RING = "page:"
    private val ACCOUNT = Regex("^[A-Za-z0-9_-]{1,64}$")
    private val USER = Regex("^[a-z0-9][a-z0-9._]{2,19}$")
    private val HHMM = Regex("^([01]?\\d|2[0-3]):([0-5]\\d)$")
    private val random = SecureRandom()

    /** How a page lands: rung like an alarm, notified, notified without sound, or not shown. */
    enum class Show { RING, NOTIFY, SILENT, NONE }

    enum class RingPic { HANDED, ART, INITIAL }

    /** One tier of the urgent channel; its settings are fixed once Android creates it. */
    data class UrgentTier(val id: String, val name: String, val high: Boolean, val sound: Boolean, val bypassDnd: Boolean)

    /** A link to a user's page on the service host ("/@name") → the hash that opens it. */
    fun userHash(host: String?, path: String?): String? {
        if (host != Brand.APP_HOST || path == null || !path.startsWith("/@")) return null
        val name = path.removePrefix("/@").trimEnd('/').lowercase()
        return if (USER.matches(name)) "#@$name" else null
    }

    fun withCause(msg: String, cause: String): String = if (msg.contains(cause)) msg else "$msg ($cause)"

    fun registerFailed(why: String?): String = "push registration failed: ${why?.ifEmpty { null } ?: "unknown"}"

    /** Wait before registration attempt [attempt] + 1, or null to stop after five tries. */
    fun registerWait(attempt: Int): Long? = listOf(5_000L, 15_000L, 60_000L, 300_000L, 900_000L).getOrNull(attempt - 1)

    /** The stored picture of [account] at version [v]: "<account>-<v>.jpg", null when unsafe. */
    fun picFile(account: String, v: Int): String? =
        if (v <= 0 || !ACCOUNT.matches(account)) null else "$account-$v.jpg"

    fun ringPicChoice(hasPic: Boolean, art: JSONObject?): RingPic = when {
        hasPic -> RingPic.HANDED
        art != null && art.optString("t").isNotBlank() -> RingPic.ART
        else -> RingPic.INITIAL
    }

    /** Text size that fits [rows] rows of [dim] glyphs of [advance] per unit into [px]. */
    fun ringArtFit(dim: Int, rows: Int, px: Int, advance: Float): Float {
        val wide = px * 0.8f / (maxOf(dim, 1) * advance)
        val tall = px * 0.4f / (maxOf(rows, 1) * 1.1f)
        return minOf(wide, tall).toInt().toFloat()
    }

    private val PALETTE = intArrayOf(
        0xFF1F4FC8.toInt(), 0xFF0E7C86.toInt(), 0xFF7A4FD0.toInt(), 0xFFC2571A.toInt(), 0xFFD9342B.toInt(), 0xFF2E7D32.toInt(),
    )

    /** A stable tile colour per address. */
    fun colorOf(email: String): Int = PALETTE[Math.floorMod(email.hashCode(), PALETTE.size)]

    /** The first letter or digit of [name], upper-cased; "?" when there is none. */
    fun initialOf(name: String): String =
        name.codePoints().filter { Character.isLetterOrDigit(it) }.findFirst()
            .let { if (it.isPresent) String(Character.toChars(it.asInt)).uppercase() else "?" }

    fun ringOfPage(pageId: String): String = RING + pageId

    /** The page a ring id rings for, or null for an alarm's id. */
    fun pageOfRing(ringId: String): String? =
        if (ringId.startsWith(RING)) ringId.substring(RING.length).ifEmpty { null } else null

    fun convHash(conv: String): String = "#pages/$conv"

    fun playHash(conv: String, pageId: String): String = "#pages/$conv/$pageId/play"

    /** With Do-Not-Disturb access the urgent channel may ring through it. */
    fun urgentChannel(dnd: Boolean): UrgentTier =
        if (dnd) UrgentTier("padd_urgent_dnd", "Urgent pages", high = true, sound = false, bypassDnd = true)
        else UrgentTier("padd_urgent", "Urgent pages", high = true, sound = false, bypassDnd = false)

    fun staleUrgentChannel(dnd: Boolean): String = urgentChannel(!dnd).id

    /** The web app's page prefs ('padd.pages.prefs'); null when it sets none of them. */
    fun parsePrefs(o: JSONObject): PagePrefs? {
        if (!o.has("quietFrom") && !o.has("quietTo") && !o.has("urgentRingsInQuiet")) return null
        return PagePrefs(o.optString("quietFrom", ""), o.optString("quietTo", ""), o.optBoolean("urgentRingsInQuiet", true))
    }

    private fun minuteOf(s: String): Int? = HHMM.matchEntire(s.trim())?.let { it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }

    /** Inside the quiet hours; a window past midnight wraps, an empty or equal pair is none. */
    fun quiet(p: PagePrefs?, minuteOfDay: Int): Boolean {
        val from = p?.let { minuteOf(it.quietFrom) } ?: return false
        val to = minuteOf(p.quietTo) ?: return false
        return if (from < to) minuteOfDay in from until to else from != to && (minuteOfDay >= from || minuteOfDay < to)
    }

    /** A muted conversation shows nothing; quiet hours silence all but an urgent page allowed to ring in them. */
    fun show(urgent: Boolean, allowed: Boolean, prefs: PagePrefs?, minuteOfDay: Int, muted: Boolean): Show = when {
        muted -> Show.NONE
        quiet(prefs, minuteOfDay) -> if (urgent && allowed && prefs?.urgentRingsInQuiet != false) Show.RING else Show.SILENT
        urgent && allowed -> Show.RING
        else -> Show.NOTIFY
    }

    /** 16 random bytes as 22 base64url characters. */
    fun newId(): String = ByteArray(16).also { random.nextBytes(it) }
        .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
}
