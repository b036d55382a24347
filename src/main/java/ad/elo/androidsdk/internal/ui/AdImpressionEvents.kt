/*
 * The two tracking calls behind adImpressionTracking: the render report made once an ad is
 * composed, and the dwell timer that reports the impression after the slot has stayed viewable for
 * DWELL_MS. The once-per-id rules live in the SDK state through AdTrackingRegistry.
 */
package ad.elo.androidsdk.internal.ui

import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloAd
import android.view.View
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.delay

/** Reports that [ad] was rendered. */
internal fun recordImpression(ad: EloAd) = Elo.trackRender(ad)

/**
 * Waits [DWELL_MS] while the slot is [viewable] and not yet tracked, then, if every gate still
 * holds, reports the impression and sets [alreadyTracked]. Cancelled by the caller's effect when a
 * gate changes first.
 */
internal suspend fun runDwellTimer(
    viewable: Boolean,
    ad: EloAd,
    lifecycle: Lifecycle,
    view: View,
    alreadyTracked: MutableState<Boolean>,
    visibleFraction: MutableFloatState,
) {
    if (!viewable || alreadyTracked.value) return
    delay(DWELL_MS)
    // The gates are read again, since the fraction or host may have changed without a recomposition.
    if (!isImpressable(visibleFraction.floatValue, lifecycle.isResumed(), view.isVisibleImpressionHost())) return
    Elo.trackImpression(ad)
    alreadyTracked.value = true
}
