package com.talnezo.app.chirp

import com.talnezo.app.mesh.MeshChirp

// Function reference to MeshChirp.Table.altOf.
internal class StateAltOf(private val table: MeshChirp.Table) : Function1<String, String?> { override fun invoke(p1: String) = table.altOf(p1) }
