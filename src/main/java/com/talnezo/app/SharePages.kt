package com.talnezo.app

/**
 * Pure policy for the per-page share shortcuts — which pages get a
 * share target, their stable ids, and the name they show. PaddSharePlugin
 * pushes the shortcuts from the choices made here.
 */
object SharePages {
    /** Shortcut category that marks Padd's page targets. */
    const val CATEGORY = "com.talnezo.app.SHARE_PAGE"

    /** Prefix of the shortcut id: one share target per page. */
    const val PREFIX = "page:"

    /** Stable shortcut id for a page, derived from its page id. */
    fun shortcutId(pageId: String): String = PREFIX + pageId

    /** A shortcut id back to its page id, or null if it isn't ours. */
    fun pageOf(shortcutId: String?): String? {
        if (shortcutId == null || !shortcutId.startsWith(PREFIX)) return null
        return shortcutId.substring(PREFIX.length).ifEmpty { null }
    }

    /** Key of the Person attached to a page's shortcut. */
    fun personKey(pageId: String) = "padd-page:$pageId"

    /** Maximum shortcut short-label length, in code points. */
    const val LABEL_MAX = 25

    /** `title`, trimmed to [LABEL_MAX] on a code-point boundary. */
    fun shortLabel(title: String): String {
        val t = title.trim()
        // Cut on a code-point boundary so an emoji or other astral char
        // (2 UTF-16 units) is never split into a lone high surrogate.
        return if (t.codePointCount(0, t.length) <= LABEL_MAX) t
               else t.substring(0, t.offsetByCodePoints(0, LABEL_MAX)).trimEnd()
    }

    /** Most pages that get a share shortcut. */
    const val MAX = 4

    /** Class-name suffix of the component whose shares are marked "pager". */
    const val PAGER_ALIAS = ".PagerShare"

    /**
     * The target preference for a share: "pager" when it arrived through the
     * [PAGER_ALIAS] component, otherwise "" (no preference).
     */
    fun targetOf(className: String?): String =
        if (className != null && className.endsWith(PAGER_ALIAS)) "pager" else ""

    /**
     * The first [MAX] pages, in order, as (id, title). Blank ids are dropped
     * and only the first entry for each id is kept.
     */
    fun pick(pages: List<Pair<String, String>>): List<Pair<String, String>> =
        pages
            .filter { it.first.isNotBlank() }
            .distinctBy { it.first }
            .take(MAX)
}
