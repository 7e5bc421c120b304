package com.talnezo.app

/**
 * Decides whether to load the locally saved shell or the bundled shell,
 * based on which of the two versions is newer.
 */
object ShellPick {
    enum class Source { SAVED, BUILTIN, NONE }

    // Version "1.2.3" -> comparable [1,2,3]. Drops a leading "v" and any
    // "-beta" suffix, keeps the leading digits of each dotted part.
    private fun compareParts(s: String): List<Int> =
        s.trim().removePrefix("v").substringBefore('-').split('.')
            .map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }

    fun compare(a: String, b: String): Int {
        val pa = compareParts(a)
        val pb = compareParts(b)
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            // Missing parts count as 0: "v1.10" against "1.9.5" compares [1,10,0] with [1,9,5] and
            // returns positive.
            val x = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (x != 0) return x
        }
        return 0
    }

    /** Prefer whichever shell is newer; fall back when one is missing. */
    fun choose(saved: String?, builtin: String?): Source = when {
        saved.isNullOrEmpty() && builtin.isNullOrEmpty() -> Source.NONE
        saved.isNullOrEmpty() -> Source.BUILTIN
        builtin.isNullOrEmpty() -> Source.SAVED
        // A tie keeps the saved shell, so "1.2" against "1.2.0" picks SAVED.
        compare(saved, builtin) >= 0 -> Source.SAVED
        else -> Source.BUILTIN
    }
}
