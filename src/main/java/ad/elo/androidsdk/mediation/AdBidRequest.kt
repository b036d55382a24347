package ad.elo.androidsdk.mediation

import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ContextObject

/**
 * Input passed to an ad network adapter when requesting a bid.
 *
 * @property messages Current turn of the conversation.
 * @property contextObjects Context objects attached to the request.
 * @property adUnitId Elo ad unit ID selected for this request.
 * @property consent Snapshot of privacy status at request start.
 * @property timeoutMs Deadline given to the adapter, in milliseconds.
 * @property displayPosition Optional display position for the ad.
 * @property otherParams Adapter-specific options that do not belong on the typed [AdBidRequest] surface.
 *
 * @see AdConsent
 */
data class AdBidRequest(
    val messages: List<ChatMessage>,
    val contextObjects: List<ContextObject>,
    val adUnitId: String,
    val consent: AdConsent,
    val timeoutMs: Long,
    internal val displayPosition: String? = null,
    // Adapter-specific overrides: options that do not belong on the typed [AdBidRequest] surface
    val otherParams: Map<String, String> = emptyMap(),
)
