/*
 * Describes one delivery attempt of a tracking event as an immutable record that pairs the ad and
 * event kind with a closed set of outcomes. Failures carry a further closed category, so a `when`
 * over Outcome or FailureCategory can be exhaustive without an else branch.
 */
package ad.elo.androidsdk.diagnostics

/**
 * One diagnostic record describing a single delivery attempt for a tracking event
 * on an ad.
 *
 * @property timestampEpochMs wall-clock time the attempt was made (for display).
 * @property adId the ad the event belongs to.
 * @property event which kind of event (render / impression / click / tap).
 * @property outcome what happened with this delivery attempt.
 * @property serverRequestId correlation id reported by the server, when present.
 */
data class EloTrackingDiagnosticsEntry(
    val timestampEpochMs: Long,
    val adId: String,
    val event: Event,
    val outcome: Outcome,
    val serverRequestId: String? = null,
) {
    enum class Event { RENDER, IMPRESSION, CLICK, TAP }

    sealed interface Outcome {
        /** The delivery result can't be observed on this emit path. */
        data object Unobservable : Outcome

        /** The delivery has been started but has not resolved yet. */
        data object Attempting : Outcome

        data object Delivered : Outcome
        /**
         * Failed is the only outcome that carries data; its category tells network, HTTP status
         * and cancellation apart.
         */
        data class Failed(val category: FailureCategory) : Outcome
    }

    /**
     * Classification of a delivery failure.
     */
    sealed interface FailureCategory {
        data object Network : FailureCategory
        /**
         * Holds the status code as received; no range is enforced here.
         */
        data class HttpStatus(val code: Int) : FailureCategory

        /** The underlying call was cancelled. */
        data object Cancelled : FailureCategory
    }
}
