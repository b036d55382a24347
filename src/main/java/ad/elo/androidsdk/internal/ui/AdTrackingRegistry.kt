/*
 * Keeps, for each opportunity id, whether the impression and the render have already happened
 * once. It also stores the impression time and counts taps so each tap gets a capped index. Every
 * method takes the same lock, so each check-and-set is atomic across threads.
 * millisSinceImpression returns null until markFiredIfFirst has succeeded for that id. reset lets
 * every id fire, render and count taps from zero again.
 */
package ad.elo.androidsdk.internal.ui

import java.util.HashMap
import java.util.HashSet

/**
 * Process-wide record of the one-shot events already sent, keyed by opportunity id.
 *
 * State is in-memory, not persisted, so it is lost when the process dies.
 */
internal object AdTrackingRegistry {
    private val lock = Any()
    private val fired = HashSet<String>()
    private val rendered = HashSet<String>()

    /** Impression timestamps (nanos, monotonic) per opportunity. Cleared by [reset]. */
    private val impressedAtNanos = HashMap<String, Long>()
    /** Per-opportunity tap count. Cleared by [reset]. */
    private val tapCounts = HashMap<String, Int>()

    /** Upper bound on taps attributed to one showing. */
    const val MAX_TAPS_PER_SHOWING = 50

    /** True only for the first caller per id, recording the impression-time anchor for
     *  [millisSinceImpression]. */
    fun markFiredIfFirst(opportunityId: String, nowNanos: Long = System.nanoTime()): Boolean = synchronized(lock) {
        // HashSet.add returns false for an id it already holds, so with concurrent callers only
        // one gets true.
        val first = fired.add(opportunityId)
        // The anchor is written only on the first fire, so later calls never move it.
        if (first) impressedAtNanos[opportunityId] = nowNanos
        first
    }

    /**
     * The next tap index for the id (0, 1, 2...), or null once [MAX_TAPS_PER_SHOWING] is reached.
     */
    fun nextTapIndex(opportunityId: String): Int? = synchronized(lock) {
        // The stored count equals the number of indices handed out so far. After indices 0 to 49,
        // the count is 50, and every later call returns null without changing it.
        val count = tapCounts[opportunityId] ?: 0
        if (count >= MAX_TAPS_PER_SHOWING) {
            null
        } else {
            tapCounts[opportunityId] = count + 1
            count
        }
    }

    /**
     * Non-negative millis since the id's impression, or null when it never fired in this
     * process.
     */
    fun millisSinceImpression(opportunityId: String, nowNanos: Long = System.nanoTime()): Long? = synchronized(lock) {
        // For example, an anchor of 5_000_000_000 ns and a now of 5_250_000_000 ns give 250 ms.
        // Integer division truncates, and a now earlier than the anchor clamps to 0.
        impressedAtNanos[opportunityId]?.let { ((nowNanos - it) / 1_000_000L).coerceAtLeast(0L) }
    }

    /** True only for the first caller per id. */
    fun markRenderedIfFirst(opportunityId: String): Boolean = synchronized(lock) { rendered.add(opportunityId) }

    /** True if the impression for the id has already been counted, without mutating the record. */
    fun hasFired(opportunityId: String): Boolean = synchronized(lock) { opportunityId in fired }

    /** Forget all records. */
    fun reset() = synchronized(lock) {
        // Tap counts are cleared along with the fire records, so an id that fires again starts its
        // taps at index 0.
        fired.clear()
        rendered.clear()
        impressedAtNanos.clear()
        tapCounts.clear()
    }
}
