/*
 * Turns a mediation bid request into one ad request to the Elo client and, when the response holds
 * a creative, into a priced bid that wraps an EloAd. start must run first, because it stores the
 * application context that bid reads. Without it, bid throws NotStarted. On each bid, injected
 * suspend providers supply the visitor id and device signals, and consent is converted fresh from
 * the request. The same identities feed both the request body and the state header sent with the
 * request and with every later tracking ping. Diagnostics recorders run only when a
 * DiagnosticsOperation is in the coroutine context, their failures are swallowed, and every
 * failure other than cancellation becomes an AdAdapterError.
 */
package ad.elo.androidsdk.mediation.adapters

import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.EloError
import ad.elo.androidsdk.diagnostics.DiagnosticsOperation
import ad.elo.androidsdk.internal.AdRequest
import ad.elo.androidsdk.internal.AdResponse
import ad.elo.androidsdk.internal.ApiChatMessage
import ad.elo.androidsdk.internal.ApiContextObject
import ad.elo.androidsdk.internal.ConsentSignals
import ad.elo.androidsdk.internal.CtaVariant
import ad.elo.androidsdk.internal.DeviceSignals
import ad.elo.androidsdk.internal.DeviceSnapshot
import ad.elo.androidsdk.internal.EloClient
import ad.elo.androidsdk.internal.StateHeader
import ad.elo.androidsdk.internal.UserData
import ad.elo.androidsdk.internal.VisitorId
import ad.elo.androidsdk.mediation.AdAdapterError
import ad.elo.androidsdk.mediation.AdBid
import ad.elo.androidsdk.mediation.AdBidRequest
import ad.elo.androidsdk.mediation.AdConsent
import ad.elo.androidsdk.mediation.AdNetworkAdapter
import ad.elo.androidsdk.mediation.tracking.UrlPingTracker

import android.content.Context

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/**
 * The Elo mediation adapter: chat request -> [EloClient] -> [EloAd] bid.
 *
 * The current [AdConsent] is read from each [AdBidRequest] and converted
 * into [ConsentSignals] for every bid; it is never cached.
 *
 * Dependencies are injected (Context-reading providers, HTTP client,
 * payload diagnostics recorders).
 */
public class EloNetworkAdapter internal constructor(
    override val networkId: String = "elo",
    private val client: EloClient,
    private val publisherId: String,
    private val adUnitId: String,
    private val sessionId: String,
    /** Default: [VisitorId.getOrCreate] on a [Dispatchers.IO] thread. */
    private val visitorIdProvider: suspend (Context) -> String = { context ->
        withContext(Dispatchers.IO) { VisitorId.getOrCreate(context.applicationContext) }
    },
    /** Default: [DeviceSnapshot.signals] on a [Dispatchers.IO] thread. */
    private val deviceSignalsProvider: suspend (Context, AdConsent) -> DeviceSignals = { context, _ ->
        withContext(Dispatchers.IO) { DeviceSnapshot.signals(context.applicationContext) }
    },
    /** Diagnostics-only: called before sending with the operation id and the redacted request payload. */
    private val requestPayloadRecorder: (operationId: String, payload: String) -> Unit = { _, _ -> },
    /** Diagnostics-only: called after receiving with the operation id and the response payload. */
    private val responsePayloadRecorder: (operationId: String, payload: String) -> Unit = { _, _ -> },
    /** Diagnostics-only: called after the response with the current operation id and the server request id. */
    private val serverRequestIdRecorder: (operationId: String, requestId: String) -> Unit = { _, _ -> },
    /** Payload capture is diagnostics-only and defaults off. */
    private val capturePayload: () -> Boolean = { false },
) : AdNetworkAdapter {
    // Null until start runs; bid treats null as not started, and a later start call replaces the
    // stored context.
    private var appContext: Context? = null

    // The consent argument is ignored here; bid takes consent from each request instead.
    override suspend fun start(context: Context, consent: AdConsent) {
        appContext = context.applicationContext
    }

    // Returns null when the server answers without an ad. Any failure other than cancellation
    // leaves as an AdAdapterError.
    override suspend fun bid(request: AdBidRequest): AdBid? {
        val context = appContext
            ?: throw AdAdapterError.NotStarted
        // Everything inside this try, including the injected provider calls, passes through map on
        // failure.
        return try {
            val visitorId = visitorIdProvider(context)
            val user = UserData.currentSignals()
            // The provider receives the request's consent; the default provider ignores it.
            val device = deviceSignalsProvider(context, request.consent)

            // Map chat messages and context objects onto the API DTOs;
            // role names are sent lowercased.
            val apiMessages =
                request.messages.map { message ->
                    ApiChatMessage(
                        role = message.role.name.lowercase(Locale.ROOT),
                        content = message.content,
                    )
                }
            // An empty list becomes null rather than an empty list, so the body carries no
            // context. The redacted diagnostics payload then reports a count of 0.
            val apiContext =
                request.contextObjects
                    .takeIf { it.isNotEmpty() }
                    ?.map { ApiContextObject(type = it.type, description = it.description) }

            // The request body; the recorded diagnostics payload is derived
            // from this exact body.
            val body =
                AdRequest(
                    publisherId = publisherId,
                    adUnitId = adUnitId,
                    sessionId = sessionId,
                    visitorId = visitorId,
                    messages = apiMessages,
                    context = apiContext,
                    displayPosition = request.displayPosition,
                    consent = request.consent.toSignals(),
                    device = device,
                    user = user,
                )

            // Record the redacted request payload before sending when
            // payload capture is enabled.
            if (capturePayload()) {
                // The operation is looked up in the calling coroutine's context, so with no
                // operation installed nothing is recorded even when capture is on.
                currentCoroutineContext()[DiagnosticsOperation.Key]?.let { operation ->
                    runCatching {
                        // The payload is built inside runCatching, so a serialization or recorder
                        // failure is swallowed and never aborts the bid.
                        requestPayloadRecorder(
                            operation.operationId,
                            redactedDiagnosticsPayload(body),
                        )
                    }
                }
            }

            // The state header carries the resolved identities
            // (visitor/session/publisher/ad unit) and is encoded anew for
            // every call.
            val stateHeaderValue = {
                StateHeader.encode(
                    visitorId = visitorId,
                    sessionId = sessionId,
                    publisherId = publisherId,
                    adUnitId = adUnitId,
                )
            }

            // The header is encoded right before the call. Client failures such as EloError or
            // IOException fall through to the catch below and are mapped.
            val response = client.requestAd(body, stateHeader = stateHeaderValue())
            // The request id is linked before the ad check, so a response with no ad is still tied
            // to its operation.
            val requestId = response.requestId

            // Link the diagnostics operation to the server request id.
            currentCoroutineContext()[DiagnosticsOperation.Key]?.let { operation ->
                runCatching { serverRequestIdRecorder(operation.operationId, requestId) }
            }

            // capturePayload is evaluated again here, so if it changes between request and
            // response, only one of the two payloads is recorded.
            if (capturePayload()) {
                currentCoroutineContext()[DiagnosticsOperation.Key]?.let { operation ->
                    runCatching {
                        // Unlike the request, the response payload is not redacted and includes
                        // the whole creative.
                        responsePayloadRecorder(
                            operation.operationId,
                            diagnosticsResponsePayload(response),
                        )
                    }
                }
            }

            // No ad -> no bid.
            val creative = response.ad ?: return null

            // Every tracking ping and SDK event carries the state header.
            val tracker =
                UrlPingTracker(
                    renderUrl = creative.renderUrl,
                    impressionUrl = creative.impressionUrl,
                    urlPing = { url -> client.pingUrl(url, stateHeader = stateHeaderValue()) },
                    eventPing = { sdkEvent -> client.postSdkEvent(sdkEvent, stateHeader = stateHeaderValue()) },
                )

            // ctaText is trimmed, and a blank value becomes null: "  Go " becomes "Go", while "
            // " becomes null.
            val ad =
                EloAd(
                    id = requestId,
                    creativeId = creative.id,
                    title = creative.title,
                    description = creative.description,
                    imageUrl = creative.imageUrl,
                    ctaText = creative.ctaText?.trim()?.takeIf { it.isNotEmpty() },
                    clickUrl = creative.clickUrl,
                    tracker = tracker,
                ).apply {
                    // Set after construction; a creative without presentation passes null to
                    // fromWireValue.
                    ctaVariant = CtaVariant.fromWireValue(creative.presentation?.ctaVariant)
                }

            // Null, NaN, infinite or negative prices all become 0.0; for example, -1.5 gives 0.0
            // and 2.4 stays 2.4.
            AdBid(
                networkId = networkId,
                cpm = response.ecpm.takeIf { it != null && it.isFinite() && it >= 0.0 } ?: 0.0,
                ad = ad,
            )
        } catch (error: CancellationException) {
            // Rethrown unchanged so that coroutine cancellation is never turned into an adapter
            // error.
            throw error
        } catch (error: Throwable) {
            // Map every other failure onto the adapter error set.
            throw map(error)
        }
    }

    /** Map core errors onto the closed mediation error set. */
    private fun map(t: Throwable): AdAdapterError =
        when (t) {
            is AdAdapterError -> t
            is EloError.NetworkError -> AdAdapterError.Network(t.throwable.message ?: "I/O error")
            is EloError.ServerError -> AdAdapterError.Network("HTTP ${t.statusCode}: ${t.description ?: "Unknown"}")
            is EloError.DecodingError -> AdAdapterError.InvalidCreative(t.detail)
            is EloError.Timeout -> AdAdapterError.Timeout
            is EloError.NotConfigured -> AdAdapterError.InvalidConfiguration("Elo SDK is not configured")
            is IOException -> AdAdapterError.Network(t.message ?: "I/O error")
            else -> AdAdapterError.Underlying(t.message ?: t::class.java.simpleName)
        }

    /** Convert mediation consent into the request's consent signals. */
    private fun AdConsent.toSignals(): ConsentSignals =
        ConsentSignals(
            coppa = if (coppa) 1 else 0,
            tfua = if (tfua) 1 else 0,
            gdprApplies = gdprApplies?.let { if (it) 1 else 0 },
            tcf = tcfString,
            addtlConsent = addtlConsent,
            gppString = gppString,
            gppSid = gppSid,
        )

    // Shared by all adapter instances; holds the serializer used only for diagnostics payloads.
    private companion object {
        // Built once and reused by every call; the reflective Kotlin factory, added last as in
        // EloClient, writes the payload classes, which have no generated adapters.
        val diagnosticsMoshi: Moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()

        /** Request payload for diagnostics: message and context contents are reduced to roles and types. */
        fun redactedDiagnosticsPayload(body: AdRequest): String {
            // Message contents and context descriptions are dropped, and only counts, roles and
            // types remain. A null list gives a count of 0 and a null list entry: with no context,
            // the count is 0 and the list is null. Identities, consent, device and user signals
            // are copied unchanged.
            val payload =
                DiagnosticsAdRequestPayload(
                    body.publisherId,
                    body.adUnitId,
                    body.sessionId,
                    body.visitorId,
                    body.messages?.size ?: 0,
                    body.messages?.map { DiagnosticsMessage(it.role) },
                    body.context?.size ?: 0,
                    body.context?.map { DiagnosticsContextObject(it.type) },
                    body.displayPosition,
                    body.consent,
                    body.device,
                    body.user,
                )
            // Serialized as pretty-printed JSON with two-space indentation.
            return diagnosticsMoshi.adapter(DiagnosticsAdRequestPayload::class.java)
                .indent("  ")
                .toJson(payload)
        }

        fun diagnosticsResponsePayload(response: AdResponse): String {
            // Copies only the request id, eCPM and ad from the response.
            val payload =
                DiagnosticsAdResponsePayload(
                    requestId = response.requestId,
                    ecpm = response.ecpm,
                    ad = response.ad,
                )
            // Uses the same two-space indentation as the request payload.
            return diagnosticsMoshi.adapter(DiagnosticsAdResponsePayload::class.java)
                .indent("  ")
                .toJson(payload)
        }
    }
}
