/*
 * Everything behind the Elo singleton. configure builds the client and the Elo mediation adapter
 * for the configured server and starts the adapter; loadAd runs one bid round through the adapters
 * with a diagnostics operation in its context and a deadline, or takes a preloaded result for the
 * same input. Tracking calls keep the one-shot rules in AdTrackingRegistry, send off the caller's
 * thread and record each attempt. The diagnostics and the last mediation round are kept here,
 * bounded, for the snapshots.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.AdDisplayPosition
import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ContextObject
import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.EloAdListener
import ad.elo.androidsdk.EloConfiguration
import ad.elo.androidsdk.EloError
import ad.elo.androidsdk.EloUserData
import ad.elo.androidsdk.diagnostics.DiagnosticsOperation
import ad.elo.androidsdk.diagnostics.EloDiagnosticsSnapshot
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry.Event
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry.FailureCategory
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry.Outcome
import ad.elo.androidsdk.internal.device.DeviceInfo
import ad.elo.androidsdk.internal.ui.AdTap
import ad.elo.androidsdk.internal.ui.AdTrackingRegistry
import ad.elo.androidsdk.mediation.AdAdapterError
import ad.elo.androidsdk.mediation.AdBid
import ad.elo.androidsdk.mediation.AdBidRequest
import ad.elo.androidsdk.mediation.AdConsent
import ad.elo.androidsdk.mediation.AdNetworkAdapter
import ad.elo.androidsdk.mediation.adapters.EloNetworkAdapter
import ad.elo.androidsdk.mediation.debug.EloMediationDebugSnapshot
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Two locks are in play: the flags marked volatile are read and written without locking, while the
 * session swap and all diagnostics collections go through this object's monitor.
 */
internal class EloState {
    /**
     * Configure and shutdown swap these four values together as one reference, and request reads
     * that reference once, so one request never pairs one configuration's client with another's
     * adapters.
     */
    private class Session(
        val context: Context,
        val configuration: EloConfiguration,
        val client: EloClient,
        val adapters: List<AdNetworkAdapter>,
    )

    /**
     * Data class equality decides whether loadAd finds a preload: the lists compare element by
     * element through ChatMessage and ContextObject equality. For example, a preload for [User
     * "hi"] matches a later load for [User "hi"] with the same position, but not one for [User "hi
     * "].
     */
    private data class PreloadKey(
        val messages: List<ChatMessage>,
        val contextObjects: List<ContextObject>,
        val displayPosition: AdDisplayPosition?,
    )

    /**
     * SupervisorJob keeps one failed tracking send or preload from cancelling the others. Shutdown
     * cancels only the children, so this scope stays usable for a later configure.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var session: Session? = null

    /**
     * When true, loadAd answers NoFill, preloadAd does nothing, and render, impression and tap
     * tracking return early; trackClick does not read it.
     */
    @Volatile
    var isDisabled: Boolean = false

    @Volatile
    private var listener: EloAdListener? = null

    /**
     * The adapter reads this through a lambda on each use, so toggling it affects later requests
     * without reconfiguring.
     */
    @Volatile
    private var capturePayload = false

    @Volatile
    private var configurationIssueCount = 0

    /**
     * loadAd removes an entry as it awaits it, so each preload is consumed by at most one load.
     */
    private val preloads = ConcurrentHashMap<PreloadKey, Deferred<AdResult>>()

    // Diagnostics, guarded by this object's monitor.
    private val operations = bounded<String, EloDiagnosticsSnapshot.Operation>(MAX_OPERATIONS)
    private val trackingEntries = ArrayDeque<EloTrackingDiagnosticsEntry>()
    /**
     * Each bid round overwrites this, preload rounds included; configure and shutdown leave it in
     * place.
     */
    private var lastRound: EloMediationDebugSnapshot.Round? = null

    fun configure(context: Context, configuration: EloConfiguration, issueCount: Int) {
        // The application context is kept so the session never holds an Activity; it is also why
        // trackClick needs FLAG_ACTIVITY_NEW_TASK.
        val appContext = context.applicationContext
        val network = configuration.network
        val client = EloClient(network.apiBaseUrl)
        // Each recorder goes through updateOperation, so it changes only operations still held in
        // the bounded map.
        val adapter = EloNetworkAdapter(
            client = client,
            publisherId = network.publisherId,
            adUnitId = network.adUnitId,
            sessionId = UUID.randomUUID().toString(),
            requestPayloadRecorder = { id, payload -> updateOperation(id) { it.copy(requestPayload = payload) } },
            responsePayloadRecorder = { id, payload -> updateOperation(id) { it.copy(responsePayload = payload) } },
            serverRequestIdRecorder = { id, requestId -> updateOperation(id) { it.copy(serverRequestId = requestId) } },
            capturePayload = { capturePayload },
        )
        // Geo settings are process-wide in DeviceSnapshot, so the latest configure or
        // setShareGeoLocation call wins.
        DeviceSnapshot.shareGeoLocation = configuration.shareGeoLocation
        DeviceSnapshot.geoLocationPrecision = configuration.geoLocationPrecision
        configurationIssueCount = issueCount
        // Preloads built for the old server are dropped from the map, so a later loadAd sends a
        // new request instead of returning their results.
        preloads.clear()
        // The old session is taken out under the monitor and closed after the lock is released.
        val previous = synchronized(this) {
            session.also { session = Session(appContext, configuration, client, listOf(adapter)) }
        }
        previous?.client?.close()
        // start does not suspend, so undispatched it has finished when configure returns.
        val consent = consent(appContext, configuration)
        scope.launch(start = CoroutineStart.UNDISPATCHED) { adapter.start(appContext, consent) }
    }

    fun setListener(listener: EloAdListener?) {
        this.listener = listener
    }

    fun setShareGeoLocation(enabled: Boolean) {
        DeviceSnapshot.shareGeoLocation = enabled
    }

    fun setUserIdentifier(identifier: String?) {
        UserData.identifier = identifier
    }

    fun setUserData(userData: EloUserData?) {
        UserData.data = userData
    }

    fun setUserIdentity(userIdentifier: String?, userData: EloUserData?) {
        setUserIdentifier(userIdentifier)
        setUserData(userData)
    }

    fun setRequestPayloadCaptureEnabled(enabled: Boolean) {
        capturePayload = enabled
    }

    suspend fun loadAd(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject>,
        displayPosition: AdDisplayPosition?,
    ): AdResult {
        // Disabled is reported as NoFill, without a listener callback.
        if (isDisabled) return AdResult.NoFill
        val key = PreloadKey(messages, contextObjects, displayPosition)
        // A preload's own result is returned as is, including Failed or NoFill. request runs only
        // when no preload with an equal key is waiting.
        return preloads.remove(key)?.await() ?: request(key)
    }

    fun preloadAd(messages: List<ChatMessage>, contextObjects: List<ContextObject>, displayPosition: AdDisplayPosition?) {
        if (isDisabled) return
        val key = PreloadKey(messages, contextObjects, displayPosition)
        // The result is computed now, so onAdLoaded or onAdFailedToLoad fires when the preload
        // finishes, on an IO thread, not when loadAd takes it.
        preloads[key] = scope.async { request(key) }
    }

    private suspend fun request(key: PreloadKey): AdResult {
        // Reading the session once keeps this whole request on one configuration even if configure
        // runs meanwhile.
        val session = session ?: return failed(EloError.NotConfigured)
        val operationId = UUID.randomUUID().toString()
        // The operation is registered before any bid, so the adapter's recorders find an entry to
        // update.
        synchronized(this) {
            operations[operationId] = EloDiagnosticsSnapshot.Operation(operationId, System.currentTimeMillis())
        }
        val request = AdBidRequest(
            messages = key.messages,
            contextObjects = key.contextObjects,
            adUnitId = session.configuration.network.adUnitId,
            consent = consent(session.context, session.configuration),
            timeoutMs = BID_TIMEOUT_MS,
            displayPosition = key.displayPosition?.rawValue,
        )
        val outcomes = LinkedHashMap<String, EloMediationDebugSnapshot.Outcome>()
        // This keeps the first adapter error in adapter order; later errors show only in outcomes.
        var error: EloError? = null
        // Adapters are asked one after another, each under its own deadline. With n adapters that
        // all time out, the round takes about n × 15 s.
        val bids = session.adapters.mapNotNull { adapter ->
            fun bidFailed(e: AdAdapterError): AdBid? {
                outcomes[adapter.networkId] = EloMediationDebugSnapshot.Outcome.Error(e.message ?: e.toString())
                error = error ?: e.toEloError()
                return null
            }
            try {
                // The adapter sees the operation id through this context element, and the
                // recorders use that id.
                withContext(DiagnosticsOperation(operationId)) {
                    withTimeout(request.timeoutMs) { adapter.bid(request) }
                }.also { outcomes[adapter.networkId] = it?.let { bid -> EloMediationDebugSnapshot.Outcome.Bid(bid.cpm) } ?: EloMediationDebugSnapshot.Outcome.NoBid }
            } catch (e: TimeoutCancellationException) {
                bidFailed(AdAdapterError.Timeout)
            } catch (e: AdAdapterError) {
                bidFailed(e)
            }
        }
        // The highest cpm wins, and on a tie the adapter listed first. For example, bids of 1.2
        // and 1.5 give the 1.5 bid.
        val winner = bids.maxByOrNull { it.cpm }
        // The round is recorded even without a winner, so the debug snapshot shows why nothing
        // loaded.
        synchronized(this) { lastRound = EloMediationDebugSnapshot.Round(outcomes, winner?.networkId) }
        if (winner != null) {
            listener?.onAdLoaded(winner.ad)
            return AdResult.Loaded(winner.ad)
        }
        // Any bid beats errors. With no bids, the first error becomes Failed, and without errors
        // the result is NoFill. For example, a single adapter that times out gives
        // Failed(Timeout).
        return error?.let { failed(it) } ?: AdResult.NoFill
    }

    private fun failed(error: EloError): AdResult {
        listener?.onAdFailedToLoad(error)
        return AdResult.Failed(error)
    }

    /**
     * Adapter errors not listed here are wrapped in NetworkError, with the adapter error as its
     * cause.
     */
    private fun AdAdapterError.toEloError(): EloError = when (this) {
        AdAdapterError.Timeout -> EloError.Timeout
        AdAdapterError.NotStarted, is AdAdapterError.InvalidConfiguration -> EloError.NotConfigured
        is AdAdapterError.InvalidCreative -> EloError.DecodingError(detail)
        else -> EloError.NetworkError(this)
    }

    /** Consent flags from the configuration and the IAB keys in the app's default SharedPreferences. */
    private fun consent(context: Context, configuration: EloConfiguration): AdConsent {
        // This is the file name of the app's default SharedPreferences, where consent tools store
        // the IAB keys.
        val prefs = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
        return AdConsent(
            coppa = configuration.coppa,
            tfua = configuration.tfua,
            gdprApplies = if (prefs.contains("IABTCF_gdprApplies")) prefs.getInt("IABTCF_gdprApplies", 0) == 1 else null,
            tcfString = prefs.getString("IABTCF_TCString", null),
            addtlConsent = prefs.getString("IABTCF_AddtlConsent", null),
            gppString = prefs.getString("IABGPP_HDR_GppString", null),
            gppSid = prefs.getString("IABGPP_GppSID", null),
        )
    }

    // MARK: - Tracking

    fun trackRender(ad: EloAd) {
        // AdTrackingRegistry decides by ad id whether this is the first render, so repeated calls
        // for one ad send at most once.
        if (isDisabled || !AdTrackingRegistry.markRenderedIfFirst(ad.id)) return
        deliver(ad, Event.RENDER) { ad.tracker.trackRender() }
    }

    fun trackImpression(ad: EloAd) {
        if (isDisabled || !AdTrackingRegistry.markFiredIfFirst(ad.id)) return
        // The listener hears of the impression before the ping is sent, so the callback does not
        // mean the ping was delivered.
        listener?.onAdImpression(ad)
        deliver(ad, Event.IMPRESSION) { ad.tracker.trackImpression() }
    }

    /** EloAd.clickUrl is internal, so this is what opens it; the open can't be observed. */
    fun trackClick(ad: EloAd) {
        // Before configure or after shutdown there is no context, so nothing opens and nothing is
        // recorded.
        val context = session?.context ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ad.clickUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            EloLogger.warn("No app can open the ad's click URL")
        }
        // Whether or not an app opened the URL, the click is recorded as Unobservable and the
        // listener is told.
        record(ad, Event.CLICK, Outcome.Unobservable)
        listener?.onAdClicked(ad)
    }

    fun trackTap(ad: EloAd, tap: AdTap) {
        if (isDisabled) return
        // A null index from the registry drops the tap without sending or recording it.
        val tapIndex = AdTrackingRegistry.nextTapIndex(ad.id) ?: return
        val event = SdkEventRequest(
            type = SdkEventRequest.AD_TAP_TYPE,
            adOpportunityId = ad.id,
            adId = ad.creativeId,
            eventData = AdTapData(
                region = tap.region.name.lowercase(),
                xFraction = tap.xFraction,
                yFraction = tap.yFraction,
                wDp = tap.wDp,
                hDp = tap.hDp,
                opensOffSurface = tap.opensOffSurface,
                tapIndex = tapIndex,
                msSinceImpression = AdTrackingRegistry.millisSinceImpression(ad.id),
            ),
        )
        deliver(ad, Event.TAP) { ad.tracker.trackEvent(event) }
    }

    private fun deliver(ad: EloAd, event: Event, send: suspend () -> Unit) {
        // Attempting is recorded on the caller's thread, and each send adds a second entry when it
        // ends.
        record(ad, event, Outcome.Attempting)
        scope.launch {
            try {
                send()
                record(ad, event, Outcome.Delivered)
            } catch (e: CancellationException) {
                record(ad, event, Outcome.Failed(FailureCategory.Cancelled))
                throw e
            } catch (e: EloError.ServerError) {
                record(ad, event, Outcome.Failed(FailureCategory.HttpStatus(e.statusCode)))
            } catch (e: Exception) {
                record(ad, event, Outcome.Failed(FailureCategory.Network))
            }
        }
    }

    // MARK: - Diagnostics

    private fun record(ad: EloAd, event: Event, outcome: Outcome) = synchronized(this) {
        trackingEntries.addLast(EloTrackingDiagnosticsEntry(System.currentTimeMillis(), ad.id, event, outcome))
        // The cap holds the deque at 100: the 101st entry pushes out the oldest.
        if (trackingEntries.size > MAX_TRACKING_ENTRIES) trackingEntries.removeFirst()
    }

    private fun updateOperation(
        operationId: String,
        change: (EloDiagnosticsSnapshot.Operation) -> EloDiagnosticsSnapshot.Operation,
    ) = synchronized(this) {
        // An operation pushed out by 20 newer ones loses its late updates without error.
        operations[operationId]?.let { operations[operationId] = change(it) }
    }

    /**
     * The lists are copied under the monitor, so the snapshot does not change after it is
     * returned.
     */
    fun diagnosticsSnapshot(): EloDiagnosticsSnapshot = synchronized(this) {
        EloDiagnosticsSnapshot(
            sdkVersion = DeviceInfo.SDK_VERSION,
            isDisabled = isDisabled,
            configurationIssueCount = configurationIssueCount,
            requestPayloadCaptureEnabled = capturePayload,
            operations = operations.values.toList(),
            trackingEntries = trackingEntries.toList(),
        )
    }

    fun mediationDebugSnapshot(): EloMediationDebugSnapshot = synchronized(this) {
        // The network list is empty when unconfigured, but the last round stays.
        EloMediationDebugSnapshot(session?.adapters.orEmpty().map { it.networkId }, lastRound)
    }

    fun shutdown() {
        // Running tracking sends and preloads are cancelled and record Cancelled; the scope itself
        // stays active.
        scope.coroutineContext.cancelChildren()
        preloads.clear()
        // Once the session is null, later loads return Failed(NotConfigured) from request.
        val previous = synchronized(this) { session.also { session = null } }
        previous?.client?.close()
    }

    private companion object {
        /**
         * The deadline applies to each adapter's bid separately, not to the whole round.
         */
        const val BID_TIMEOUT_MS = 15_000L
        const val MAX_OPERATIONS = 20
        const val MAX_TRACKING_ENTRIES = 100

        /** An insertion-ordered map that drops its oldest entry past [capacity]. */
        fun <K, V> bounded(capacity: Int) = object : LinkedHashMap<K, V>() {
            // LinkedHashMap calls this after each put, so inserting the 21st operation evicts the
            // oldest.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>): Boolean = size > capacity
        }
    }
}
