/*
 * Holds the CTA variant read from the JSON `cta_variant` key, and is null when the key is absent.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class AdPresentation(
    @Json(name = "cta_variant")
    val ctaVariant: String? = null,
)
