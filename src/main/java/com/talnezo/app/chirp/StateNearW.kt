package com.talnezo.app.chirp

// Function reference to ChirpCore.wifiNear.
internal class StateNearW(private val core: ChirpCore) : Function1<String, Boolean> { override fun invoke(p1: String) = core.wifiNear(p1) }
