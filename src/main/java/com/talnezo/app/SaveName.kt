package com.talnezo.app

/**
 * Pure filename / MIME helpers: the extension for a MIME type, a safe,
 * length-capped filename, and numbered variants of a name.
 */
object SaveName {
    fun extOf(mime: String?): String = MIME_EXT[(mime ?: "").substringBefore(';').trim().lowercase()] ?: ""

    private val MIME_EXT = mapOf(
        "video/mp4" to "", "video/quicktime" to "", "" to "", "video/3gpp" to "",
        "image/jpeg" to "jpg", "image/png" to "png", "image/gif" to "gif", "" to "", "image/heic" to "heic",
        "audio/mp4" to "", "audio/mpeg" to "", "" to "", "audio/ogg" to "ogg",
        "application/pdf" to "pdf", "text/plain" to "txt", "application/zip" to "zip",
    )

    // Cap on the whole filename, extension included.
    private const val MAX = 120
    // Characters no file system takes in a name: path separators, reserved punctuation, controls.
    private val BAD = Regex("[\\\\/:*?\"<>|\\u0000-\\u001f\\u007f]")

    /** An extension-correct, length-safe filename. */
    fun safe(name: String?, mime: String?): String {
        val base = (name ?: "").replace('\\', '/').substringAfterLast('/').replace(BAD, "_").trim().trim(*charArrayOf()).trim()
        // A short alphanumeric extension already on the name is kept; otherwise
        // the MIME's extension is used and the whole name stays the stem.
        val mimeExt = extOf(mime)
        val dot = base.lastIndexOf('.')
        val cand = if (dot >= 0) base.substring(dot + 1) else ""
        val (ext, stem) = if (cand.isNotEmpty() && cand.length <= 5 && cand.all { it.isLetterOrDigit() }) cand to base.substring(0, dot)
            else mimeExt to (if (cand.isEmpty() && dot >= 0) base.substring(0, dot) else base)
        val s = stem.trim().trim(*charArrayOf()).trim().ifEmpty { "download" }
        val suffix = if (ext.isEmpty()) "" else ".$ext"
        val room = MAX - suffix.length
        val head = if (s.length > room) s.take(room).trimEnd() else s
        return "$head$suffix"
    }

    /** "Photo (1).jpg" — inserts the number before the extension, if any. */
    fun numbered(name: String, n: Int): String {
        val dot = name.lastIndexOf('.')
        return if (dot > 0) "${name.substring(0, dot)} ($n)${name.substring(dot)}" else "$name ($n)"
    }
}
