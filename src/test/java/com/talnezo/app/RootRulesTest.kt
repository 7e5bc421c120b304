/*
 * Plain JVM tests, with no Android runner, of the pure helpers. They cover how saved file names
 * are made safe and numbered, which shell copy wins by version, and how share pages are picked,
 * mapped to shortcut ids and given short labels.
 */
package com.talnezo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the offline shell, downloads, saved files and the share targets rest on. */
class RootRulesTest {
    @Test
    fun savedNamesAreSafeAndCarryTheirExtension() {
        assertEquals("photo.jpg", SaveName.safe("photo.jpg", "image/jpeg"))
        // The directory part is dropped, ':' and '*' become '_', and the existing extension is
        // kept.
        assertEquals("a_b_c.txt", SaveName.safe("dir/a:b*c.txt", null))
        // A long, unknown extension is kept as it is when no type is given.
        assertEquals("x.verylongext", SaveName.safe("x.verylongext", null))
        // A 300-character name plus ".pdf" is cut to exactly 120 characters.
        assertEquals(120, SaveName.safe("n".repeat(300) + ".pdf", null).length)
        assertEquals("Photo (2).jpg", SaveName.numbered("Photo.jpg", 2))
    }

    @Test
    fun newerShellWinsAndATieKeepsTheSavedOne() {
        // The leading "v" is ignored and parts compare as numbers: 10 beats 9, so the saved copy
        // wins.
        assertEquals(ShellPick.Source.SAVED, ShellPick.choose("v1.10", "1.9.5"))
        assertEquals(ShellPick.Source.BUILTIN, ShellPick.choose("1.2.0-beta", "1.2.1"))
        // "1.2" and "1.2.0" tie, and a tie keeps the saved copy.
        assertEquals(ShellPick.Source.SAVED, ShellPick.choose("1.2", "1.2.0"))
        // An empty saved version loses to any builtin, and with neither version present the result
        // is NONE.
        assertEquals(ShellPick.Source.BUILTIN, ShellPick.choose("", "1"))
        assertEquals(ShellPick.Source.NONE, ShellPick.choose(null, ""))
    }

    @Test
    fun sharePagesPickFirstDistinctPagesAndMapShortcutsBack() {
        // Blank ids and repeats are skipped and at most four pages are taken in order, giving a,
        // b, c, d.
        val picked = SharePages.pick(listOf("a" to "A", " " to "blank", "a" to "again", "b" to "B", "c" to "C", "d" to "D", "e" to "E"))
        assertEquals(listOf("a", "b", "c", "d"), picked.map { it.first })
        assertEquals("a", SharePages.pageOf(SharePages.shortcutId("a")))
        assertNull(SharePages.pageOf("page:"))
        assertNull(SharePages.pageOf("other:a"))
        assertEquals("pager", SharePages.targetOf("com.talnezo.app.PagerShare"))
        assertEquals("", SharePages.targetOf("com.talnezo.app.MainActivity"))
        // Thirty emoji, each one a surrogate pair, are cut to LABEL_MAX code points without
        // splitting a pair.
        val long = "😀".repeat(30)
        val label = SharePages.shortLabel(long)
        assertEquals(SharePages.LABEL_MAX, label.codePointCount(0, label.length))
        assertTrue(!Character.isHighSurrogate(label.last()))
    }
}
