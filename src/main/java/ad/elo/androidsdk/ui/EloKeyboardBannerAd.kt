/*
 * Renders a compact sponsored banner meant to sit above the keyboard. It gets an ad result from
 * rememberOwnedAdResult using the inline banner layout. From that result it shows nothing, the
 * loaded creative, or a labelled loading placeholder. The container is padded by the union of IME
 * and navigation bar insets, and a custom layout modifier caps the height of the slot.
 */
package ad.elo.androidsdk.ui

import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ContextObject
import ad.elo.androidsdk.EloAdDisclosure
import ad.elo.androidsdk.EloAdLayout
import ad.elo.androidsdk.EloAdStyle
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Upper limit on the slot height. Taller content still measures at full size, but the reported
 * height stops here.
 */
private val MaxContentHeight = 140.dp

/**
 * Measures the content with unbounded height and clips the reported height
 * to [MaxContentHeight].
 */
private fun Modifier.bannerSlotHeight(): Modifier =
    clipToBounds().layout { measurable, constraints ->
        val placeable = measurable.measure(
            constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity),
        )
        // Example: content measuring 200dp reports 140dp, converted to pixels at the current
        // density. Content of 90dp keeps its own height.
        val height = placeable.height.coerceAtMost(MaxContentHeight.roundToPx())
        layout(placeable.width, height) {
            // Placement is at the top-left, so a capped slot loses its bottom part, which
            // clipToBounds hides.
            placeable.place(0, 0)
        }
    }

/**
 * Compact sponsored banner for compact chat keyboards.
 *
 * The component collapses unless it has a loaded creative or the host opts
 * into a labelled loading placeholder.
 *
 * @param messages Recent conversation messages.
 * @param modifier Modifier applied to the container.
 * @param contextObjects Optional app context included with the request.
 * @param style Tokens applied to the owned banner surface.
 * @param sponsoredLabel Disclosure labels.
 * @param showLoadingPlaceholder Render a labelled loading state while the request runs.
 * @param loadingAccessibilityLabel Assistive-technology label shown during loading.
 * @param onResult Callback invoked with the ad result.
 */
@Composable
public fun EloKeyboardBannerAd(
    messages: List<ChatMessage>,
    modifier: Modifier = Modifier,
    contextObjects: List<ContextObject> = emptyList(),
    style: EloAdStyle = EloAdStyle.default,
    sponsoredLabel: EloAdDisclosure = EloAdDisclosure.default,
    showLoadingPlaceholder: Boolean = true,
    loadingAccessibilityLabel: String = "Loading sponsored content",
    onResult: (AdResult) -> Unit = {},
) {
    val owned = rememberOwnedAdResult(
        messages = messages,
        contextObjects = contextObjects,
        layout = EloAdLayout.InlineBanner,
        onResult = onResult,
    )
    // A null result or any result that is not Loaded gives a null ad.
    val ad = (owned.result as? AdResult.Loaded)?.ad

    // Returns without emitting anything when there is no ad and either no request is loading or
    // the host turned the placeholder off. With no ad, loading true and the placeholder on, the
    // loading view is shown.
    if (ad == null && (!owned.isLoading || !showLoadingPlaceholder)) {
        return
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(
                WindowInsets.ime.union(WindowInsets.navigationBars),
            ),
    ) {
        // The padding comes after bannerSlotHeight in the chain. So the 16dp horizontal and 12dp
        // vertical padding count inside the 140dp cap.
        val slotMargins = Modifier
            .bannerSlotHeight()
            .padding(horizontal = 16.dp)
            .padding(top = 4.dp, bottom = 8.dp)
        if (ad != null) {
            EloInlineBannerAdView(
                ad = ad,
                modifier = slotMargins,
                style = style,
                sponsoredLabel = sponsoredLabel,
            )
        } else {
            EloInlineBannerLoadingView(
                modifier = slotMargins,
                style = style,
                accessibilityLabel = loadingAccessibilityLabel,
            )
        }
    }
}
