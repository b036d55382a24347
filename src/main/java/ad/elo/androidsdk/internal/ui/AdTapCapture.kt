/*
 * Turns taps on an ad post into located, normalized tap events without stopping the tap from
 * reaching the post's own clickables. Each child element records its on-screen frame with
 * adTapRegion, and the post records its container bounds with adTapCapture. When a gesture
 * finishes, regionAt assigns the release point to the first region in HitOrder whose frame
 * contains it. buildTap then scales the point to fractions of the post size, and the event goes to
 * AdTapReporter. A region classifies taps only after layout has recorded its frame; a tap that
 * matches no recorded frame becomes CHROME.
 */
package ad.elo.androidsdk.internal.ui

import ad.elo.androidsdk.EloAd
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

/** Regions in the order they are tested; the first whose frame contains the tap wins. */
private val HitOrder = listOf(
    AdTapRegion.CTA, AdTapRegion.THUMBNAIL, AdTapRegion.HEADLINE,
    AdTapRegion.DESCRIPTION, AdTapRegion.CHEVRON,
)

/**
 * The region whose measured frame contains [position], checking [HitOrder] top-down, or
 * [AdTapRegion.CHROME] when none does.
 */
internal fun regionAt(position: Offset, frames: Map<AdTapRegion, Rect>): AdTapRegion =
    HitOrder.firstOrNull { frames[it]?.contains(position) == true } ?: AdTapRegion.CHROME

/** Build the tap event with fractions clamped to 0..1, or `null` when the tap can't be placed (degenerate size). */
internal fun Density.buildTap(
    position: Offset,
    size: IntSize,
    frames: Map<AdTapRegion, Rect>,
    opens: (AdTapRegion) -> Boolean,
): AdTap? {
    // A zero or negative dimension would make the divisions below useless, so the tap is dropped
    // instead of reported.
    if (size.width <= 0 || size.height <= 0) return null
    val region = regionAt(position, frames)
    // For example, a release at (150, 50) in a 300x100 px post gives fractions 0.5 and 0.5. A
    // release at x = -10 clamps to 0. At density 2, the 300 px width becomes wDp 150.
    return AdTap(
        region = region,
        xFraction = (position.x / size.width).coerceIn(0f, 1f),
        yFraction = (position.y / size.height).coerceIn(0f, 1f),
        wDp = size.width.toDp().value,
        hDp = size.height.toDp().value,
        opensOffSurface = opens(region),
    )
}

/** Record this element's measured on-screen bounds for tap-region classification. */
fun Modifier.adTapRegion(regions: AdTapRegions, region: AdTapRegion): Modifier =
    onGloballyPositioned { regions.set(region, it) }

/**
 * Mark the post as the tap-capture surface: observes (never consumes) every downward press so the
 * tap flows to the element's own clickable (the CTA still navigates, links still open). The
 * container records the post's measured local bounds as the tap anchor; a tap is located against
 * the element frames and reported through [AdTapReporter].
 */
fun Modifier.adTapCapture(
    ad: EloAd,
    regions: AdTapRegions,
    opens: (AdTapRegion) -> Boolean,
): Modifier = onGloballyPositioned { regions.setContainer(it) }
    .pointerInput(ad.id) {
        // Because pointerInput is keyed on ad.id, this loop restarts when the id changes. Each
        // loop handles one gesture and produces at most one report.
        awaitEachGesture {
            // Initial pass: even when a nested clickable (the CTA) claims the gesture in the
            // bubble pass, the down and the confirmed tap are still observed here.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // Null when the gesture is cancelled; no tap is reported then.
            val up = waitForUpOrCancellation(PointerEventPass.Initial) ?: return@awaitEachGesture
            // The values used here are the pointer-input node's pixel size and the release
            // position in that node's local coordinates.
            val tap = buildTap(up.position, size, regions.frames(), opens) ?: return@awaitEachGesture
            AdTapReporter.report(ad, tap)
        }
    }
