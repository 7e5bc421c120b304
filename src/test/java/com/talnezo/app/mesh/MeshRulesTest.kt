/*
 * Checks single rules the mesh jobs depend on, each against one helper. They cover NearbyPlan's
 * reason for keeping the service up, the beacon table's alt per sender, alias chains in MeshStore,
 * a reply envelope's binding to its "at", peer records keeping their logged field, and a network
 * counted offline when its server does not answer. Tests that touch stores or the network start
 * with Host.newProcess.
 */
package com.talnezo.app.mesh

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the mesh jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class MeshRulesTest {
    @Test
    fun theAlwaysSwitchKeepsTheServiceUpOnlineEvenWhenIdle() {
        // Just past the idle limit, so only the flags decide the outcome.
        val idle = NearbyPlan.IDLE_MS + 1
        // Flipping the fifth flag to false gives "" instead of "always"; adding chirp = true then
        // gives "nearby"; the fourth flag false gives "offline".
        assertEquals("always", NearbyPlan.why(true, true, true, true, true, false, false, idle))
        assertEquals("", NearbyPlan.why(true, true, true, true, false, false, false, idle))
        assertEquals("nearby", NearbyPlan.why(true, true, true, true, false, false, false, idle, chirp = true))
        assertEquals("offline", NearbyPlan.why(true, true, true, false, true, false, false, idle))
    }

    @Test
    fun aBeaconsAltIsKeptForItsSender() {
        val t = MeshChirp.Table()
        // The alt is kept per sender id; a beacon without one leaves altOf null.
        t.take(JSONObject().put("id", "who1").put("alt", "old1").put("hop", 0), "aw:x", "me", System.currentTimeMillis())
        assertEquals("old1", t.altOf("who1"))
        t.take(JSONObject().put("id", "who2").put("hop", 0), "aw:x", "me", System.currentTimeMillis())
        assertEquals(null, t.altOf("who2"))
    }

    @Test
    fun aRenameBackIsRefusedSoAnIdStillResolvesToItsNewest() {
        com.talnezo.app.Host.newProcess()
        val s = MeshStore.get(RuntimeEnvironment.getApplication())
        assertTrue(s.learnAlias("id-a", "id-b"))
        assertTrue(s.learnAlias("id-b", "id-c"))
        // The chain is a→b→c. Refusing b→a keeps resolve("id-a") at id-c, and myIds gathers the
        // whole chain.
        assertFalse(s.learnAlias("id-b", "id-a"))
        assertEquals("id-c", s.alias().resolve("id-a"))
        assertEquals(setOf("id-a", "id-b", "id-c"), s.myIds("id-c"))
    }

    @Test
    fun aServerReplyIsBoundToTheAtOfItsEnvelope() {
        fun env(bodyAt: Long) = JSONObject().put("t", "st").put("st", "reply").put("at", 100L)
            .put("from", JSONObject().put("account", "acc"))
            .put("body", JSONObject().put("kind", "reply").put("id", "A".repeat(22)).put("by", "acc").put("at", bodyAt))
        // The envelope is bound only when the body's at equals the envelope's at of 100; 99 fails.
        assertTrue(MeshCard.srvBound(env(100L)))
        assertFalse(MeshCard.srvBound(env(99L)))
    }

    @Test
    fun peersKeepTheirLoggedHourAndNoPeerLeavesTheIdleClockAlone() {
        com.talnezo.app.Host.newProcess()
        val app = RuntimeEnvironment.getApplication()
        val s = MeshStore.get(app)
        val bea = MeshCard.check(Phone.card("Bea"), "", 0L)!!
        s.putPeer(bea, 1L)
        s.edit { it.getJSONObject("peers").getJSONObject(bea.id).put("logged", 5L) }
        // Putting the peer again keeps its "logged" value of 5.
        s.putPeer(bea, 2L)
        assertEquals(5L, s.read { it.getJSONObject("peers").getJSONObject(bea.id).optLong("logged") })
        MeshCore.lastPeerAt = 0L
        // With no linked peers, tellPeers leaves lastPeerAt at 0.
        MeshCore.tellPeers(app)
        assertEquals(0L, MeshCore.lastPeerAt)
    }

    @Test
    fun aValidatedNetworkWhoseServerDoesNotAnswerCountsAsOffline() {
        com.talnezo.app.Host.newProcess()
        val host = com.talnezo.app.Host()
        host.online(true)
        val app = RuntimeEnvironment.getApplication()
        // The first call starts the check. The loop then asks up to 100 times, 100 ms apart, until
        // the unanswered server turns the result false.
        MeshService.online(app)
        var off = false
        for (i in 0 until 100) { if (!MeshService.online(app)) { off = true; break }; Thread.sleep(100) }
        assertTrue(off)
        assertFalse(MeshService.online(app))
    }
}
