/*
 * Keeps one CTA variant per opportunity id in an access-ordered map capped at CAPACITY entries,
 * evicting the least recently touched. Every access goes through the object's monitor, because in
 * this map even reads reorder the entries.
 */
package ad.elo.androidsdk.internal

/**
 * In-memory registry of per-ad presentation state. Holds **only** the CTA variant
 * for each opportunity, bounded by LRU eviction.
 */
internal object AdPresentationRegistry {

    /** Maximum number of entries kept before LRU eviction kicks in. */
    const val CAPACITY = 64

    private class State(var variant: CtaVariant)

    // Access-order LinkedHashMap — `get()` also bumps the entry to most-recently-used,
    // so frequently-read ads stay resident under LRU.
    private val states = object : LinkedHashMap<String, State>(16, 0.75f, /* accessOrder = */ true) {
        /**
         * Runs after each insert; for example, storing a 65th distinct id makes size 65 > 64, so
         * the least recently used entry is dropped.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, State>): Boolean =
            size > CAPACITY
    }

    /**
     * Only setVariant calls this, so the Control state given to a new id is overwritten at once.
     */
    private fun state(opportunityId: String): State =
        states.getOrPut(opportunityId) { State(CtaVariant.Control) }

    /**
     * Resolves the cached CTA variant for [opportunityId]. Falls back to
     * [CtaVariant.Control] when no variant has been stored.
     */
    fun variant(opportunityId: String): CtaVariant = synchronized(this) {
        // A plain lookup, so querying an unknown id never creates an entry, though it does mark a
        // known one as recently used.
        states[opportunityId]?.variant ?: CtaVariant.Control
    }

    /**
     * Stores [variant] against [opportunityId].
     *
     * If the same `opportunityId` is stored twice, the last assignment wins.
     */
    fun setVariant(opportunityId: String, variant: CtaVariant): Unit = synchronized(this) {
        state(opportunityId).variant = variant
    }

    internal fun size(): Int = synchronized(this) { states.size }

    internal fun resetForTesting(): Unit = synchronized(this) {
        states.clear()
    }
}
