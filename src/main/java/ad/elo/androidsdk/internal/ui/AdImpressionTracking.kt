/*
 * Decides whether a hosted ad slot is visible enough to count, and drives its impression and
 * viewability callbacks from that. On every global layout, the slot's visible fraction is measured
 * against its clipped window bounds and the host View's visible rectangle. That fraction, the
 * resumed lifecycle and the host View's own visibility feed isImpressable, while
 * isPresentationViewable leaves out the host check for the display-only callback. Host-View
 * listeners are attached only while the fraction and lifecycle already qualify and the registry
 * has not reported the ad as fired. Each change in host visibility advances an epoch that restarts
 * the dwell effect, and per-ad state is keyed by ad id, so a new ad starts again from zero.
 */
package ad.elo.androidsdk.internal.ui

import ad.elo.androidsdk.EloAd
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

// Trigger for ad impression and viewability callbacks.
//
// The creative's real visibility is read from the host View itself (attached, window focus, shown,
// effective alpha) and combined with the fraction of the slot that lies inside the window and with
// the lifecycle state.
//
// Dedup is delegated to [AdTrackingRegistry]: an impression it already counted is not re-tracked here.
private const val VISIBILITY_THRESHOLD = 0.5f // Minimum visible fraction of the slot.
/**
 * A host whose alpha, multiplied through all its ancestors, falls below this counts as invisible,
 * so a view that has faded out never qualifies.
 */
private const val MIN_VISIBLE_HOST_ALPHA = 0.01f
internal const val DWELL_MS = 1_000L // Dwell window in milliseconds.

/**
 * Reports ad impression (and display-only viewability) for the hosted ad.
 *
 * Host-View visibility is only observed while at least half of the slot is visible, the lifecycle is
 * >= RESUMED and the impression has not been tracked yet.
 *
 * [onViewabilityChanged] is called with the presentation-viewable state (visible fraction >= 50%,
 * lifecycle >= RESUMED). It is a display-only callback, fired for the initially composed state and
 * again whenever that state toggles.
 */
fun Modifier.adImpressionTracking(
    ad: EloAd,
    onViewabilityChanged: ((Boolean) -> Unit)? = null,
): Modifier = composed {
    val view = LocalView.current

    // Keyed on ad.id, so a new ad reads 0 until the next positioning pass writes a fresh fraction.
    val visibleFraction = remember(ad.id) { mutableFloatStateOf(0f) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val resumed = lifecycle.rememberIsResumed()

    val thresholdReached = visibleFraction.floatValue >= VISIBILITY_THRESHOLD
    // Seeded once per ad id from the registry, then set to true through onTrackingComplete, which
    // switches off host observation.
    val alreadyTracked = remember(ad.id) { mutableStateOf(AdTrackingRegistry.hasFired(ad.id)) }
    // For example, a fraction of 0.6 while resumed and not yet tracked turns observation on. A
    // fraction of 0.4 disposes the listeners, and the host is then reported as invisible.
    val shouldObserveHostVisibility = thresholdReached && resumed && !alreadyTracked.value

    val hostVisibility = view.rememberHostVisibility(
        adId = ad.id,
        enabled = shouldObserveHostVisibility,
        onTrackingComplete = { alreadyTracked.value = true },
    )

    val viewable = isImpressable(
        visibleFraction = visibleFraction.floatValue,
        resumed = resumed,
        hostVisible = hostVisibility.visible,
    )

    // Lets the effect below call the caller's latest lambda without restarting when only the
    // lambda instance changes.
    val currentOnViewabilityChanged = rememberUpdatedState(onViewabilityChanged)
    val presentationViewable = isPresentationViewable(
        visibleFraction = visibleFraction.floatValue,
        resumed = resumed,
    )
    // Because this is keyed on presentationViewable, it runs once for the first composition and
    // again on each toggle, and it also runs again when a new ad id arrives.
    LaunchedEffect(ad.id, presentationViewable) {
        currentOnViewabilityChanged.value?.invoke(presentationViewable)
    }

    LaunchedEffect(ad.id) {
        recordImpression(ad)
    }

    // The epoch key restarts the timer even when the host goes hidden and then shown again between
    // compositions, which leaves viewable with the same value as before.
    LaunchedEffect(ad.id, viewable, hostVisibility.epoch, alreadyTracked.value) {
        runDwellTimer(
            viewable = viewable,
            ad = ad,
            lifecycle = lifecycle,
            view = view,
            alreadyTracked = alreadyTracked,
            visibleFraction = visibleFraction,
        )
    }

    // Each write here recomposes, which re-evaluates every gate above from the new fraction.
    this.onGloballyPositioned { coords ->
        visibleFraction.floatValue = visibleFractionIn(coords, view)
    }
}

/** Presentation state from visible fraction and lifecycle only; host visibility is not considered. */
internal fun isPresentationViewable(visibleFraction: Float, resumed: Boolean): Boolean =
    visibleFraction >= VISIBILITY_THRESHOLD && resumed

/** True when visible fraction, lifecycle and host visibility all permit an impression. */
internal fun isImpressable(visibleFraction: Float, resumed: Boolean, hostVisible: Boolean): Boolean =
    visibleFraction >= VISIBILITY_THRESHOLD && resumed && hostVisible

/** True once the lifecycle is [Lifecycle.State.RESUMED] — the app is in the foreground. */
internal fun Lifecycle.isResumed(): Boolean =
    currentState.isAtLeast(Lifecycle.State.RESUMED)

/** Observable [isResumed] that re-emits on ON_RESUME / ON_PAUSE transitions. */
@Composable
internal fun Lifecycle.rememberIsResumed(): Boolean {
    // Seeded from the current state, so content composed while already resumed starts out true
    // instead of waiting for the next ON_RESUME.
    val resumed = remember(this) { mutableStateOf(isResumed()) }
    DisposableEffect(this) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> resumed.value = true
                // All other events are ignored. ON_PAUSE comes before ON_STOP and ON_DESTROY, so
                // the value stays false through them.
                Lifecycle.Event.ON_PAUSE -> resumed.value = false
                else -> Unit
            }
        }
        addObserver(observer)
        onDispose { removeObserver(observer) }
    }
    return resumed.value
}

/** Immutable host-visibility snapshot; the epoch advances whenever the visibility changes. */
internal data class HostVisibility(val visible: Boolean, val epoch: Long = 0L) {
    /**
     * The epoch advances only on a real change. For example, (true, 3).updating(true) stays (true,
     * 3), while updating(false) gives (false, 4).
     */
    fun updating(nextVisible: Boolean): HostVisibility =
        if (visible == nextVisible) this
        else HostVisibility(nextVisible, epoch + 1)
}

/** Observable Android View visibility for a hosted ad. */
@Composable
internal fun View.rememberHostVisibility(
    adId: String,
    enabled: Boolean,
    onTrackingComplete: () -> Unit,
): HostVisibility {
    val view = this
    // Remembered per view, not per ad, so the epoch keeps counting across ad ids.
    val visibilityState = remember(view) {
        mutableStateOf(HostVisibility(isVisibleImpressionHost()))
    }
    val currentOnTrackingComplete = rememberUpdatedState(onTrackingComplete)

    // Restarts when enabled flips, so listeners exist only while observation is enabled and are
    // removed as soon as it is disabled.
    DisposableEffect(view, adId, enabled) {
        if (!enabled) return@DisposableEffect onDispose {}

        // The host can move between view trees; remember which observer the listeners are on.
        var observedViewTree: ViewTreeObserver? = null

        fun refreshVisibility() {
            // Once the registry reports the ad as fired, the caller is told, and the state is left
            // untouched. The caller then sets alreadyTracked, which disables this effect on the
            // next composition.
            if (AdTrackingRegistry.hasFired(adId)) {
                currentOnTrackingComplete.value.invoke()
                return
            }
            visibilityState.value = visibilityState.value.updating(view.isVisibleImpressionHost())
        }

        val windowFocusListener = ViewTreeObserver.OnWindowFocusChangeListener { refreshVisibility() }
        val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { refreshVisibility() }
        // Returning true lets the pending draw go ahead; this listener only observes.
        val preDrawListener = ViewTreeObserver.OnPreDrawListener {
            refreshVisibility()
            true
        }

        fun stopObservingViewTree() {
            observedViewTree?.let { observer ->
                if (observer.isAlive) {
                    observer.removeOnWindowFocusChangeListener(windowFocusListener)
                    observer.removeOnGlobalLayoutListener(globalLayoutListener)
                    observer.removeOnPreDrawListener(preDrawListener)
                }
            }
            observedViewTree = null
        }

        fun observeCurrentViewTree() {
            val currentObserver = view.viewTreeObserver
            // Prevents adding the same listeners twice when the view is still on the same live
            // tree.
            if (observedViewTree === currentObserver && currentObserver.isAlive) return

            stopObservingViewTree()
            // If the new tree is not alive yet, nothing is registered. A later attach callback
            // tries again.
            if (!currentObserver.isAlive) return

            currentObserver.addOnWindowFocusChangeListener(windowFocusListener)
            currentObserver.addOnGlobalLayoutListener(globalLayoutListener)
            currentObserver.addOnPreDrawListener(preDrawListener)
            observedViewTree = currentObserver
        }

        val attachStateListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(attachedView: View) {
                observeCurrentViewTree()
                refreshVisibility()
            }

            // After detaching, isAttachedToWindow is false, so the refresh that follows reports
            // the host as invisible.
            override fun onViewDetachedFromWindow(detachedView: View) {
                stopObservingViewTree()
                refreshVisibility()
            }
        }

        view.addOnAttachStateChangeListener(attachStateListener)
        observeCurrentViewTree()
        // Reads the current visibility right away instead of waiting for the first layout or focus
        // event.
        refreshVisibility()

        onDispose {
            view.removeOnAttachStateChangeListener(attachStateListener)
            stopObservingViewTree()
        }
    }

    // When disabled, this reports invisible but keeps the stored epoch, so the epoch key does not
    // jump when observation is switched off.
    return visibilityState.value.takeIf { enabled } ?: HostVisibility(visible = false, epoch = visibilityState.value.epoch)
}

internal fun View.isVisibleImpressionHost(): Boolean = isVisibleImpressionHost(
    attached = isAttachedToWindow,
    windowFocused = hasWindowFocus(),
    shown = isShown,
    effectiveAlpha = effectiveAlpha(),
)

/**
 * All four conditions must hold; a view that is unfocused, hidden or transparent fails even when
 * it is fully on screen.
 */
internal fun isVisibleImpressionHost(
    attached: Boolean,
    windowFocused: Boolean,
    shown: Boolean,
    effectiveAlpha: Float,
): Boolean =
    attached && windowFocused && shown && effectiveAlpha >= MIN_VISIBLE_HOST_ALPHA

// Product of the alpha of this View and every ancestor, unlike View.getAlpha() which is only local.
internal fun View.effectiveAlpha(): Float {
    var alpha = 1f
    var current: View? = this
    while (current != null) {
        alpha *= current.alpha
        // The walk stops at the first parent that is not a ViewGroup. For example, a view with
        // alpha 0.5 inside a parent with alpha 0.5 gives 0.25.
        current = current.parent as? ViewGroup
    }
    return alpha
}

// Fraction of the slot's unclipped window bounds that lies inside both its clipped bounds and the
// host View's visible rectangle in the window.
private fun visibleFractionIn(coords: LayoutCoordinates, view: View): Float {
    val width = coords.size.width
    val height = coords.size.height
    // A slot with zero size yields 0, which also keeps the division later on from using an empty
    // area.
    if (width <= 0 || height <= 0) return 0f

    val windowVisible = android.graphics.Rect()
    // getGlobalVisibleRect returns false when none of the host is visible in its window.
    if (!view.getGlobalVisibleRect(windowVisible)) return 0f

    return visibleFractionInWindow(unclippedBoundsInWindow(coords), coords.boundsInWindow(), windowVisible)
}

private fun unclippedBoundsInWindow(coords: LayoutCoordinates): Rect {
    val width = coords.size.width.toFloat()
    val height = coords.size.height.toFloat()
    // Mapping all four corners keeps the bounding box correct when the slot is rotated or scaled.
    val topLeft = coords.localToWindow(Offset.Zero)
    val topRight = coords.localToWindow(Offset(width, 0f))
    val bottomLeft = coords.localToWindow(Offset(0f, height))
    val bottomRight = coords.localToWindow(Offset(width, height))

    return Rect(
        left = minOf(topLeft.x, topRight.x, bottomLeft.x, bottomRight.x),
        top = minOf(topLeft.y, topRight.y, bottomLeft.y, bottomRight.y),
        right = maxOf(topLeft.x, topRight.x, bottomLeft.x, bottomRight.x),
        bottom = maxOf(topLeft.y, topRight.y, bottomLeft.y, bottomRight.y),
    )
}

internal fun visibleFractionInWindow(
    unclippedBounds: Rect,
    clippedBounds: Rect,
    windowBounds: android.graphics.Rect,
): Float {
    val fullArea = unclippedBounds.width * unclippedBounds.height
    // The denominator is the unclipped area, so a slot clipped by a scrolling parent is penalised
    // for the part that is clipped away.
    if (fullArea <= 0f || clippedBounds.width <= 0f || clippedBounds.height <= 0f) return 0f
    val visibleLeft = maxOf(clippedBounds.left, windowBounds.left.toFloat())
    val visibleTop = maxOf(clippedBounds.top, windowBounds.top.toFloat())
    val visibleRight = minOf(clippedBounds.right, windowBounds.right.toFloat())
    val visibleBottom = minOf(clippedBounds.bottom, windowBounds.bottom.toFloat())
    val visibleWidth = (visibleRight - visibleLeft).coerceAtLeast(0f)
    val visibleHeight = (visibleBottom - visibleTop).coerceAtLeast(0f)
    // For example, unclipped and clipped bounds of 0..100 by 0..100 with a window rectangle from y
    // 50 to 1000 give 100 × 50 / 10000 = 0.5, which meets the threshold.
    return ((visibleWidth * visibleHeight) / fullArea).coerceIn(0f, 1f)
}
