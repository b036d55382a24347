/*
 * The shapes EloNetworkAdapter writes into diagnostics: the ad request with message and context
 * contents reduced to roles and types, and the response as received.
 */
package ad.elo.androidsdk.mediation.adapters

import ad.elo.androidsdk.internal.AdCreative
import ad.elo.androidsdk.internal.ConsentSignals
import ad.elo.androidsdk.internal.DeviceSignals
import ad.elo.androidsdk.internal.UserSignals
import com.squareup.moshi.Json

/**
 * The request as diagnostics records it: the counts keep the number of messages and context
 * objects, while each list entry keeps only a role or a type. This way captured payloads show the
 * shape of a request without the chat text. Consent, device and optional user signals go in as the
 * same types the request uses.
 */
internal data class DiagnosticsAdRequestPayload(
    @Json(name = "publisher_id") val publisherId: String,
    @Json(name = "ad_unit_id") val adUnitId: String,
    @Json(name = "session_id") val sessionId: String,
    @Json(name = "visitor_id") val visitorId: String,
    @Json(name = "message_count") val messageCount: Int,
    @Json(name = "messages") val messages: List<DiagnosticsMessage>?,
    @Json(name = "context_count") val contextCount: Int,
    @Json(name = "context") val context: List<DiagnosticsContextObject>?,
    @Json(name = "display_position") val displayPosition: String?,
    @Json(name = "consent") val consent: ConsentSignals,
    @Json(name = "device") val device: DeviceSignals,
    @Json(name = "user") val user: UserSignals?,
)

/**
 * Only the role is kept, so the message content never reaches the diagnostics payload.
 */
internal data class DiagnosticsMessage(@Json(name = "role") val role: String)

/**
 * Only the type name is kept, not the object's contents.
 */
internal data class DiagnosticsContextObject(@Json(name = "type") val type: String)

/**
 * The response as parsed; ecpm and ad stay null when the server leaves them out.
 */
internal data class DiagnosticsAdResponsePayload(
    @Json(name = "request_id") val requestId: String,
    @Json(name = "ecpm") val ecpm: Double?,
    @Json(name = "ad") val ad: AdCreative?,
)
