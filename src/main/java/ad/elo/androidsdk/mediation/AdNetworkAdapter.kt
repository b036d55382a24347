/*
 * The contract between the SDK's mediation and an ad network: an adapter is started once with the
 * app context and consent, then asked for a bid per request. A bid pairs the network with its
 * price and the ad; failures leave as one of the closed AdAdapterError cases.
 */
package ad.elo.androidsdk.mediation

import ad.elo.androidsdk.EloAd
import android.content.Context

interface AdNetworkAdapter {
    val networkId: String

    suspend fun start(context: Context, consent: AdConsent)

    /** The network's bid, or null when it has no ad for the request. */
    suspend fun bid(request: AdBidRequest): AdBid?
}

data class AdBid(val networkId: String, val cpm: Double, val ad: EloAd)

/** Privacy status at the start of a request. */
data class AdConsent(
    val coppa: Boolean,
    val tfua: Boolean,
    val gdprApplies: Boolean? = null,
    val tcfString: String? = null,
    val addtlConsent: String? = null,
    val gppString: String? = null,
    val gppSid: String? = null,
)

/** The closed set of adapter failures. */
sealed class AdAdapterError(message: String) : Exception(message) {
    data object NotStarted : AdAdapterError("Adapter not started")

    class Network(message: String) : AdAdapterError(message)

    class InvalidCreative(val detail: String) : AdAdapterError(detail)

    data object Timeout : AdAdapterError("Bid timed out")

    class InvalidConfiguration(message: String) : AdAdapterError(message)

    class Underlying(message: String) : AdAdapterError(message)
}
