/*
 * The located tap that tap capture builds: the region it hit, where it landed as fractions of the
 * post, the post size in dp and whether that region leaves the surface. AdTapReporter hands it on
 * to Elo.trackTap, which sends it as an ad_tap SDK event.
 */
package ad.elo.androidsdk.internal.ui

import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloAd

/** Part of an ad post that a tap can be attributed to; CHROME is everything outside the others. */
enum class AdTapRegion { CTA, THUMBNAIL, HEADLINE, DESCRIPTION, CHEVRON, CHROME }

/** One located tap on an ad post; the fractions are 0..1 of the post's width and height. */
internal data class AdTap(
    val region: AdTapRegion,
    val xFraction: Float,
    val yFraction: Float,
    val wDp: Float,
    val hDp: Float,
    val opensOffSurface: Boolean,
)

/** Sends located taps on to the SDK's tap tracking. */
internal object AdTapReporter {
    fun report(ad: EloAd, tap: AdTap) = Elo.trackTap(ad, tap)
}
