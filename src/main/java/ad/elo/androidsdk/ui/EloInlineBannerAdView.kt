/*
 * Draws the inline banner an owned slot shows, and its loading placeholder. The banner is one
 * strip-sized row: a solid placeholder mark, the sponsored label with the headline, the
 * description, and either a CTA pill or, for the alternative CTA variant, a chevron. Every part is
 * a tap region of the row, which captures located taps and tracks the impression; the CTA or
 * chevron reports the click.
 */
package ad.elo.androidsdk.ui

import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.EloAdDisclosure
import ad.elo.androidsdk.EloAdStyle
import ad.elo.androidsdk.internal.CtaVariant
import ad.elo.androidsdk.internal.ui.AdTapRegion
import ad.elo.androidsdk.internal.ui.AdTapRegions
import ad.elo.androidsdk.internal.ui.adImpressionTracking
import ad.elo.androidsdk.internal.ui.adTapCapture
import ad.elo.androidsdk.internal.ui.adTapRegion
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** CTA word used when the ad carries none. */
private const val DEFAULT_CTA = "Open"

/**
 * The strip row both views share: at least the strip height, the style's surface and shape, and
 * the strip padding. [surface] applies to the whole row inside its background, outside the padding.
 */
@Composable
private fun StripRow(
    modifier: Modifier,
    style: EloAdStyle,
    surface: Modifier,
    content: @Composable RowScope.() -> Unit,
) = Row(
    modifier = modifier
        .fillMaxWidth()
        .heightIn(min = AdSlotMetrics.stripRowHeight)
        .clip(style.cornerShape)
        .background(style.backgroundColor)
        .then(surface)
        // 4dp above and below a 40dp mark fill the 48dp strip height.
        .padding(horizontal = AdSlotMetrics.stripRowPadding, vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    content = content,
)

/** Solid placeholder mark; no image is drawn or fetched. */
@Composable
private fun Mark(modifier: Modifier, style: EloAdStyle) = Box(
    modifier
        .size(AdSlotMetrics.stripMarkSize)
        .background(style.markPlaceholderColor, RoundedCornerShape(AdSlotMetrics.stripMarkCornerRadius)),
)

/** Loaded inline banner for [ad], with tap capture, impression tracking and click reporting. */
@Composable
internal fun EloInlineBannerAdView(
    ad: EloAd,
    modifier: Modifier,
    style: EloAdStyle,
    sponsoredLabel: EloAdDisclosure,
) {
    val regions = remember(ad.id) { AdTapRegions() }
    val ctaText = ad.ctaText ?: DEFAULT_CTA
    StripRow(
        modifier = modifier,
        style = style,
        surface = Modifier
            .adImpressionTracking(ad)
            .adTapCapture(ad, regions, opens = { it == AdTapRegion.CTA || it == AdTapRegion.CHEVRON }),
    ) {
        Mark(Modifier.adTapRegion(regions, AdTapRegion.THUMBNAIL), style)
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BasicText(
                    text = sponsoredLabel.sponsoredText,
                    modifier = Modifier.padding(end = 6.dp),
                    style = TextStyle(color = style.labelColor, fontSize = 11.sp),
                    maxLines = 1,
                )
                BasicText(
                    text = ad.title,
                    modifier = Modifier.adTapRegion(regions, AdTapRegion.HEADLINE),
                    style = TextStyle(color = style.titleColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            ad.description?.let {
                BasicText(
                    text = it,
                    modifier = Modifier.adTapRegion(regions, AdTapRegion.DESCRIPTION),
                    style = TextStyle(color = style.bodyColor, fontSize = 12.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (ad.ctaVariant != CtaVariant.Control) {
            // The chevron stands in for the CTA, so assistive technology still reads the CTA word.
            BasicText(
                text = "›",
                modifier = Modifier
                    .adTapRegion(regions, AdTapRegion.CHEVRON)
                    .clickable { Elo.trackClick(ad) }
                    .semantics { contentDescription = ctaText }
                    .padding(horizontal = 8.dp),
                style = TextStyle(color = style.titleColor, fontSize = 24.sp),
            )
        } else {
            BasicText(
                text = ctaText,
                modifier = Modifier
                    .adTapRegion(regions, AdTapRegion.CTA)
                    .clip(RoundedCornerShape(8.dp))
                    .background(style.ctaBackgroundColor)
                    .clickable { Elo.trackClick(ad) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                style = TextStyle(color = style.ctaTextColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1,
            )
        }
    }
}

/** Strip-sized loading placeholder that shows and announces [accessibilityLabel]. */
@Composable
internal fun EloInlineBannerLoadingView(
    modifier: Modifier,
    style: EloAdStyle,
    accessibilityLabel: String,
) {
    StripRow(
        modifier = modifier,
        style = style,
        surface = Modifier.clearAndSetSemantics { contentDescription = accessibilityLabel },
    ) {
        Mark(Modifier, style)
        BasicText(
            text = accessibilityLabel,
            style = TextStyle(color = style.labelColor, fontSize = 12.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
