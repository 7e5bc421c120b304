package com.talnezo.app.mesh

import com.talnezo.app.mesh.MeshAware.Peer

// Orders peers by name.
internal class PeerNameComparator<T> : Comparator<T> {
    /**
     * Unchecked casts: any element that is not a Peer throws ClassCastException. Peers with a null
     * name sort first.
     */
    override fun compare(
        a: T,
        b: T,
    ) = compareValues((a as Peer).name, (b as Peer).name)
}
