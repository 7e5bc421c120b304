package com.talnezo.app.mesh

/**
 * Memory of device id renames, kept as edges from an old id to the id that replaced it.
 */
class MeshAlias(
    private val m: MutableMap<String, String> = HashMap(),
) {
    @Synchronized
    fun learn(
        old: String,
        now: String,
    ): Boolean {
        // Rejects self edges and any edge whose target already resolves to where old resolves,
        // because old then lies on its chain (the edge would close a loop) or it adds nothing.
        if (old.isEmpty() || now.isEmpty() || old == now || resolve(now) == resolve(old)) return false
        // An edge already stored returns false, so true always means the map changed.
        if (m[old] == now) return false
        // Bound the memory by dropping one entry once it is full.
        if (m.size >= MAX) m.keys.firstOrNull()?.let(m::remove)
        m[old] = now
        return true
    }

    /** Terminal of the alias chain, following at most four hops. */
    @Synchronized
    fun resolve(id: String): String {
        var cur = id
        // The four-hop cap bounds the walk even through a longer loop; the id reached at the cap
        // is returned.
        repeat(4) { cur = m[cur] ?: return cur }
        return cur
    }

    @Synchronized
    fun same(
        a: String,
        b: String,
    ): Boolean = a == b || resolve(a) == resolve(b)

    /** All known ids that resolve to the same terminal as [id], plus that terminal. */
    @Synchronized
    fun ids(id: String): Set<String> {
        val end = resolve(id)
        return m.filterKeys { resolve(it) == end }.keys + end
    }

    @Synchronized
    fun all(): Map<String, String> = HashMap(m)

    companion object {
        const val MAX = 2_000
    }
}
