/*
 * Checks the pure page rules with fixed inputs: PagePlan's show decision, the shapes of ids and
 * ring ids, picture names, channels and hashes, and SoundPick's fallback ladder. It also checks
 * PageSeal's opening of a sealed page. For that test, the sender's side is written here: an
 * ephemeral ECDH agreement with the recipient's P-256 key, then HKDF into a key that wraps a
 * random page key under AES-GCM. The page body is sealed under that page key, and PageSeal.open
 * has to undo both layers.
 */
package com.talnezo.app.pages

import com.talnezo.app.alarms.SoundPick
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules pages rest on: which page rings, ring ids, picture files, the seal. */
class PagesRulesTest {
    /**
     * Quiet hours run overnight, from 22:00 to 07:00, and urgent pages do not ring during them.
     */
    private val quiet = PagePrefs("22:00", "07:00", urgentRingsInQuiet = false)

    @Test
    fun urgentAllowedPagesRingOutsideQuietHoursAndMutesHideAll() {
        // Times are minutes from midnight, so 12 * 60 = 720 is noon, outside quiet hours.
        assertEquals(PagePlan.Show.RING, PagePlan.show(true, true, null, 12 * 60, false))
        assertEquals(PagePlan.Show.NOTIFY, PagePlan.show(true, false, null, 12 * 60, false))
        assertEquals(PagePlan.Show.NOTIFY, PagePlan.show(false, true, quiet, 12 * 60, false))
        // 23 * 60 = 1380 is 23:00 and 6 * 60 + 59 = 419 is 06:59. Both fall inside the overnight
        // span, so both give SILENT.
        assertEquals(PagePlan.Show.SILENT, PagePlan.show(true, true, quiet, 23 * 60, false))
        assertEquals(PagePlan.Show.SILENT, PagePlan.show(false, true, quiet, 6 * 60 + 59, false))
        // 1 * 60 is 01:00, inside quiet hours, yet urgentRingsInQuiet true lets the page ring.
        assertEquals(PagePlan.Show.RING, PagePlan.show(true, true, quiet.copy(urgentRingsInQuiet = true), 1 * 60, false))
        // A true last argument gives NONE even where every other input would ring.
        assertEquals(PagePlan.Show.NONE, PagePlan.show(true, true, null, 12 * 60, true))
        assertEquals(quiet, PagePlan.parsePrefs(JSONObject("""{"quietFrom":"22:00","quietTo":"07:00","urgentRingsInQuiet":false}""")))
        // An object without the keys gives null, not default prefs.
        assertNull(PagePlan.parsePrefs(JSONObject("{}")))
    }

    @Test
    fun ringIdsPicturesAndIdsKeepTheirShapes() {
        val id = PagePlan.newId()
        assertTrue(Regex("^[A-Za-z0-9_-]{22}$").matches(id))
        assertNotEquals(id, PagePlan.newId())
        assertEquals(id, PagePlan.pageOfRing(PagePlan.ringOfPage(id)))
        assertNull(PagePlan.pageOfRing("wake@1970-01-01T00:00:00Z"))
        assertEquals("acct_1-3.jpg", PagePlan.picFile("acct_1", 3))
        // Version 0 gives null, and so does an account containing a path step.
        assertNull(PagePlan.picFile("acct", 0))
        assertNull(PagePlan.picFile("../x", 2))
        assertEquals(40f, PagePlan.ringArtFit(3, 3, 336, 0.6f))
        assertEquals(PagePlan.RingPic.ART, PagePlan.ringPicChoice(false, JSONObject().put("t", "x")))
        assertEquals(PagePlan.RingPic.INITIAL, PagePlan.ringPicChoice(false, null))
        assertEquals("Z", PagePlan.initialOf("  zoe"))
        assertEquals("padd_urgent", PagePlan.staleUrgentChannel(true))
        assertTrue(PagePlan.urgentChannel(true).bypassDnd && !PagePlan.urgentChannel(false).bypassDnd)
        assertEquals(listOf(5_000L, null), listOf(PagePlan.registerWait(1), PagePlan.registerWait(6)))
        assertEquals("#@alice", PagePlan.userHash("app.notes.example", "/@alice"))
        assertNull(PagePlan.userHash("elsewhere.example", "/@alice"))
    }

    @Test
    fun soundLadderStopsAtTheFirstSoundAndListsWhyNoneDid() {
        val tried = ArrayList<SoundPick.Kind>()
        // The lambda gets each kind in turn and returns null on success or a reason on failure.
        // Only PADD succeeds here, so the ladder stops there.
        val r = SoundPick.pick(false) { tried += it; if (it == SoundPick.Kind.PADD) null else "no" }
        assertEquals(listOf(SoundPick.Kind.TONE, SoundPick.Kind.DEFAULT, SoundPick.Kind.PADD), tried)
        assertEquals(SoundPick.Kind.PADD, r.kind)
        assertNull(r.error)
        // When no rung succeeds, the error lists each rung with its reason, joined by "; ". With
        // true, the ladder starts at chosen and has five rungs.
        assertEquals("chosen: a; tone: a; default: a; padd: a; ringtone: a", SoundPick.pick(true) { "a" }.error)
        assertEquals("bell", SoundPick.chosenTone("bell", true, listOf("bell")))
        // A name is kept only when the flag is true and the list holds it.
        assertNull(SoundPick.chosenTone("bell", false, listOf("bell")))
        assertNull(SoundPick.chosenTone("gone", true, listOf("bell")))
    }

    /** The sender's side of PageSeal, written here from its AAD and key rules. */
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    /**
     * Fixed to 32 bytes in the same way as above, then base64url without padding.
     */
    private fun u(b: BigInteger) = Base64.getUrlEncoder().withoutPadding().encodeToString(b.toByteArray().let {
        if (it.size > 32) it.copyOfRange(it.size - 32, it.size) else ByteArray(32 - it.size) + it })
    private fun seal(key: ByteArray, plain: ByteArray, aad: String): ByteArray {
        // Uses a random 12-byte IV and a 128-bit tag. The result is the IV followed by ciphertext
        // and tag, which is why it is split at 12 below.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val ct = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)); updateAAD(aad.toByteArray()); doFinal(plain) }
        return iv + ct
    }

    @Test
    fun aPageSealedToMyKeyOpensToItsWords() {
        val gen = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val mine = gen.generateKeyPair()
        val pub = mine.public as ECPublicKey
        val x = u(pub.w.affineX); val y = u(pub.w.affineY)
        val kid = PageSeal.kidOf(PageSeal.rawOf(PageSeal.b64u(x), PageSeal.b64u(y)))
        assertEquals(16, kid.length)
        val key = PageSeal.keyOf("acct1", kid, u((mine.private as ECPrivateKey).s), x, y)!!
        assertNull(PageSeal.keyOf("acct1", "0000000000000000", u((mine.private as ECPrivateKey).s), x, y))

        val pageId = PagePlan.newId()
        val pageKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val eph = gen.generateKeyPair()
        val shared = KeyAgreement.getInstance("ECDH").run { init(eph.private); doPhase(mine.public, true); generateSecret() }
        // The page key is wrapped under HKDF of the shared secret, with AAD binding INFO, page id,
        // account and kid, so a change in any of them fails GCM's check.
        val wrapped = seal(PageSeal.hkdf(shared, PageSeal.INFO), pageKey, "${PageSeal.INFO}|$pageId|acct1|$kid")
        val epk = (eph.public as ECPublicKey).let { PageSeal.rawOf(PageSeal.b64u(u(it.w.affineX)), PageSeal.b64u(u(it.w.affineY))) }
        val wk = WrappedKey(kid, b64(epk), b64(wrapped.copyOfRange(0, 12)), b64(wrapped.copyOfRange(12, wrapped.size)))
        val meta = JSONObject().put("text", "Dinner is ready").put("link", "https://x.example/#t=Come%20down&y=1")
            .put("ext", JSONObject().put("url", "https://www.recipes.example/a").put("title", "  Pasta\n night ")).put("timer", -5)
        // The body's AAD holds only INFO and the page id.
        val sealed = b64(seal(pageKey, meta.toString().toByteArray(), "${PageSeal.INFO}|$pageId"))

        val m = PageSeal.open(key, pageId, sealed, wk)!!
        // "  Pasta\n night " is trimmed and its inner whitespace collapsed to one space.
        assertEquals("Pasta night", m.extTitle)
        // The negative timer -5 comes back as 0.
        assertEquals(0, m.timer)
        // words joins the text, the decoded t value from the link's fragment and the ext title,
        // one per line.
        assertEquals("Dinner is ready\nCome down\nPasta night", PageSeal.words(m))
        // A different page id breaks the AAD, so open gives null.
        assertNull(PageSeal.open(key, PagePlan.newId(), sealed, wk))
        assertFalse(PageSeal.webUrl("javascript:alert(1)").isNotEmpty())
        assertEquals("Gate map", PageSeal.linkTitle("https://maps.example/route#a=1&t=Gate%20map"))
        assertEquals("", PageSeal.linkTitle("https://maps.example/route#overview"))
    }
}
