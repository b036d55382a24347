/*
 * Holds the JSON body of an SDK event: Moshi maps the event type, ad opportunity, optional ad id
 * and tap data to snake_case keys.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class SdkEventRequest(
  @Json(name = "type")
  val type: String,
  @Json(name = "ad_opportunity_id")
  val adOpportunityId: String,
  @Json(name = "ad_id")
  val adId: String?,
  @Json(name = "event_data")
  val eventData: AdTapData,
) {
  companion object {
    /**
     * The value of type for an ad-tap event.
     */
    const val AD_TAP_TYPE = "ad_tap"
  }
}
