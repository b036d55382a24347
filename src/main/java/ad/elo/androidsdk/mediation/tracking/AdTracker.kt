/*
 * Sends an ad's tracking events. UrlPingTracker pings the render and impression URLs the server
 * handed out and posts SDK events such as taps; failures reach the caller, EloState, which records
 * them.
 */
package ad.elo.androidsdk.mediation.tracking

import ad.elo.androidsdk.internal.SdkEventRequest

abstract class AdTracker {
    abstract suspend fun trackRender()

    abstract suspend fun trackImpression()

    /** Sends an SDK event, such as an ad tap, for this ad. */
    internal abstract suspend fun trackEvent(event: SdkEventRequest)
}

/** A network's own renderer backing an ad. */
interface AdRenderer

internal class UrlPingTracker(
    private val renderUrl: String,
    private val impressionUrl: String,
    private val urlPing: suspend (String) -> Unit,
    private val eventPing: suspend (SdkEventRequest) -> Unit,
) : AdTracker() {
    override suspend fun trackRender() = urlPing(renderUrl)

    override suspend fun trackImpression() = urlPing(impressionUrl)

    override suspend fun trackEvent(event: SdkEventRequest) = eventPing(event)
}
