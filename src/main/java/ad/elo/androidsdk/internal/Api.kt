/*
 * The Retrofit interfaces of the Elo API and the JSON bodies they carry. The state header travels
 * as X-Elo-State, the name EloClient strips off requests that leave the API origin. Every body
 * uses snake_case names; Moshi reads and writes them through EloClient's reflective fallback.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

internal const val STATE_HEADER = "X-Elo-State"

internal interface AdApi {
    @POST("v1/ads")
    suspend fun requestAd(
        @Header(STATE_HEADER) stateHeader: String?,
        @Body request: AdRequest,
    ): Response<AdResponse>
}

internal interface EventsApi {
    /** Tracking pings go to absolute URLs the server handed out with the creative. */
    @GET
    suspend fun ping(@Url url: String, @Header(STATE_HEADER) stateHeader: String?): Response<Unit>

    @POST("v1/sdk-events")
    suspend fun postSdkEvent(
        @Header(STATE_HEADER) stateHeader: String?,
        @Body body: SdkEventRequest,
    ): Response<Unit>
}

internal data class AdRequest(
    @Json(name = "publisher_id") val publisherId: String,
    @Json(name = "ad_unit_id") val adUnitId: String,
    @Json(name = "session_id") val sessionId: String,
    @Json(name = "visitor_id") val visitorId: String,
    @Json(name = "messages") val messages: List<ApiChatMessage>?,
    @Json(name = "context") val context: List<ApiContextObject>?,
    @Json(name = "display_position") val displayPosition: String?,
    @Json(name = "consent") val consent: ConsentSignals,
    @Json(name = "device") val device: DeviceSignals,
    @Json(name = "user") val user: UserSignals?,
)

internal data class ApiChatMessage(
    @Json(name = "role") val role: String,
    @Json(name = "content") val content: String,
)

internal data class ApiContextObject(
    @Json(name = "type") val type: String,
    @Json(name = "description") val description: String,
)

internal data class AdResponse(
    @Json(name = "request_id") val requestId: String,
    @Json(name = "ecpm") val ecpm: Double? = null,
    @Json(name = "ad") val ad: AdCreative? = null,
)

internal data class AdCreative(
    @Json(name = "id") val id: String,
    @Json(name = "title") val title: String,
    @Json(name = "description") val description: String? = null,
    @Json(name = "image_url") val imageUrl: String? = null,
    @Json(name = "cta_text") val ctaText: String? = null,
    @Json(name = "click_url") val clickUrl: String,
    @Json(name = "render_url") val renderUrl: String,
    @Json(name = "impression_url") val impressionUrl: String,
    @Json(name = "offer_type") val offerType: OfferType? = null,
    @Json(name = "presentation") val presentation: AdPresentation? = null,
)

/** The kind of offer a creative makes; a value the SDK does not know reads as null. */
internal enum class OfferType {
    @Json(name = "product") Product,
    @Json(name = "app") App,
    @Json(name = "service") Service,
}

/** Consent flags as the server reads them: 1 or 0, null when unknown. */
internal data class ConsentSignals(
    @Json(name = "coppa") val coppa: Int,
    @Json(name = "tfua") val tfua: Int,
    @Json(name = "gdpr_applies") val gdprApplies: Int?,
    @Json(name = "tcf") val tcf: String?,
    @Json(name = "addtl_consent") val addtlConsent: String?,
    @Json(name = "gpp_string") val gppString: String?,
    @Json(name = "gpp_sid") val gppSid: String?,
)

/** The event_data of an ad_tap SDK event. */
internal data class AdTapData(
    @Json(name = "region") val region: String,
    @Json(name = "x_fraction") val xFraction: Float,
    @Json(name = "y_fraction") val yFraction: Float,
    @Json(name = "w_dp") val wDp: Float,
    @Json(name = "h_dp") val hDp: Float,
    @Json(name = "opens_off_surface") val opensOffSurface: Boolean,
    @Json(name = "tap_index") val tapIndex: Int,
    @Json(name = "ms_since_impression") val msSinceImpression: Long?,
)
