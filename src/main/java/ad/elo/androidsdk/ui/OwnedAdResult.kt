/*
 * Loads an ad for an SDK-owned slot and keeps the result as Compose state. A load runs whenever
 * the messages, context objects or layout change, tagged with the layout's display position. The
 * slot owns each loaded ad: one replaced by a newer result, and the last one when the slot leaves
 * the composition, is released.
 */
package ad.elo.androidsdk.ui

import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ContextObject
import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloAdLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue

/** Observable result of an owned slot's latest load. */
internal class OwnedAdResult {
    /** The latest load's result; null until the first one arrives. */
    var result: AdResult? by mutableStateOf(null)

    /** True while a load runs, including before the first one has started. */
    var isLoading: Boolean by mutableStateOf(true)
}

/**
 * Loads an ad for [layout] and reports each result to [onResult]; the loaded ad is released when a
 * new result replaces it or when the caller leaves the composition.
 */
@Composable
internal fun rememberOwnedAdResult(
    messages: List<ChatMessage>,
    contextObjects: List<ContextObject>,
    layout: EloAdLayout,
    onResult: (AdResult) -> Unit,
): OwnedAdResult {
    val owned = remember { OwnedAdResult() }
    val currentOnResult by rememberUpdatedState(onResult)
    LaunchedEffect(messages, contextObjects, layout) {
        owned.isLoading = true
        val result = Elo.loadAd(messages, contextObjects, layout.displayPosition)
        val previous = (owned.result as? AdResult.Loaded)?.ad
        owned.result = result
        owned.isLoading = false
        // The previous ad stays shown until this point, so it is released only once replaced.
        if (previous !== (result as? AdResult.Loaded)?.ad) previous?.releaseResources()
        currentOnResult(result)
    }
    DisposableEffect(owned) {
        onDispose { (owned.result as? AdResult.Loaded)?.ad?.releaseResources() }
    }
    return owned
}
