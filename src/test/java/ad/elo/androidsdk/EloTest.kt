/*
 * Robolectric tests that drive the Elo singleton through its public API against a MockWebServer
 * standing in for the ad server. Every test starts from setUp, which starts the server, configures
 * Elo with the server's URL and installs a listener that logs each callback as a string. Because
 * Elo keeps its state in a process-wide object, tearDown returns each piece of state a test can
 * change to its default. The helpers enqueue a canned ad response, run a load synchronously and
 * pull recorded requests, so each test can check both the request sent and the tracking that
 * follows.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry.Event
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry.FailureCategory
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry.Outcome
import ad.elo.androidsdk.internal.CtaVariant
import ad.elo.androidsdk.internal.ui.AdTap
import ad.elo.androidsdk.internal.ui.AdTapRegion
import ad.elo.androidsdk.internal.ui.AdTrackingRegistry
import ad.elo.androidsdk.mediation.debug.EloMediationDebugSnapshot
import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.util.Log
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EloTest {
    private val server = MockWebServer()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val chat = listOf(ChatMessage(ChatMessage.Role.User, "best running shoes?"))
    /**
     * Listener callbacks in arrival order, such as "loaded req-1"; tests compare the whole list to
     * check both which callbacks fired and how often.
     */
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        // Fail-fast makes an empty queue answer 204 at once rather than hold the request. A
        // tracking ping with nothing enqueued for it therefore succeeds.
        server.dispatcher = QueueDispatcher().apply { setFailFast(MockResponse().setResponseCode(204)) }
        server.start()
        configure("pub", "unit")
        Elo.setListener(object : EloAdListener {
            override fun onAdLoaded(ad: EloAd) { events += "loaded ${ad.id}" }
            override fun onAdFailedToLoad(error: EloError) { events += "failed ${error::class.simpleName}" }
            override fun onAdImpression(ad: EloAd) { events += "impression ${ad.id}" }
            override fun onAdClicked(ad: EloAd) { events += "clicked ${ad.id}" }
        })
    }

    @After
    fun tearDown() {
        // Shut down first so no load or ping from this test outlives the server; the lines after
        // it undo disable, listener, identity, capture and per-ad tracking state.
        Elo.shutdown()
        Elo.enable()
        Elo.setListener(null)
        Elo.setUserIdentity(null, null)
        Elo.setRequestPayloadCaptureEnabled(false)
        AdTrackingRegistry.reset()
        server.shutdown()
    }

    private fun configure(publisherId: String, adUnitId: String, shareGeo: Boolean = true) = Elo.configure(
        app,
        EloConfiguration(EloNetworkConfiguration(publisherId, adUnitId, server.url("/").toString()), shareGeoLocation = shareGeo),
    )

    /**
     * ecpm is spliced in unquoted, so a caller can pass a number or a quoted string. cta_text
     * carries surrounding spaces that the load is expected to trim to "Shop".
     */
    private fun enqueueAd(ecpm: String = "2.5") = server.enqueue(
        MockResponse().setBody(
            """{"request_id":"req-1","ecpm":$ecpm,"ad":{"id":"cr-1","title":"Runner","description":"Light",
            "cta_text":" Shop ","click_url":"${server.url("/click")}","render_url":"${server.url("/render")}",
            "impression_url":"${server.url("/imp")}","presentation":{"cta_variant":"chevron"}}}""",
        ),
    )

    private fun load(): AdResult = runBlocking { Elo.loadAd(chat) }

    /**
     * The ad request is taken off the server here, so the next take() in a test returns a tracking
     * or event request.
     */
    private fun loadAd(): EloAd = enqueueAd().let { (load() as AdResult.Loaded).ad }.also { server.takeRequest() }

    /**
     * Waits at most 5 seconds; when nothing arrives the !! fails the test.
     */
    private fun take(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    /**
     * The ad's id is the server's request_id, so "req-1" selects the entries for the canned ad.
     */
    private fun entries(event: Event) = Elo.diagnosticsSnapshot().trackingEntries.filter { it.event == event && it.adId == "req-1" }.map { it.outcome }

    /**
     * Tracking is asynchronous, so this polls every 20 ms for at most 100 rounds, about 2 seconds.
     * It returns whatever is there even if short, so the assertion shows what is missing.
     */
    private fun awaitEntries(event: Event, count: Int): List<Outcome> {
        repeat(100) { if (entries(event).size >= count) return entries(event); Thread.sleep(20) }
        return entries(event)
    }

    @Test
    fun configureLogsIssuesAsOneWarningAndStillApplies() {
        // A blank publisher id and an empty ad unit id give two issues. They arrive as one
        // warning, and loading still works afterwards.
        configure(" ", "")
        val warnings = ShadowLog.getLogsForTag("Elo").filter { it.type == Log.WARN }
        assertEquals(1, warnings.size)
        assertTrue(warnings[0].msg.startsWith("Elo configuration validation found 2 issue(s):\n  - publisherId"))
        assertEquals(2, Elo.diagnosticsSnapshot().configurationIssueCount)
        enqueueAd()
        assertTrue(load() is AdResult.Loaded)
        assertEquals("0.4.0", Elo.sdkVersion)
    }

    @Test
    fun loadBuildsTheRequestAndReturnsTheAd() {
        enqueueAd()
        val ad = (load() as AdResult.Loaded).ad
        val request = take()
        val body = request.body.readUtf8()
        assertEquals("/v1/ads", request.path)
        assertTrue(body, body.contains("\"publisher_id\":\"pub\"") && body.contains("\"role\":\"user\",\"content\":\"best running shoes?\""))
        assertTrue(request.getHeader("X-Elo-State")!!.isNotEmpty())
        assertEquals(listOf("req-1", "cr-1", "Runner", "Shop"), listOf(ad.id, ad.creativeId, ad.title, ad.ctaText))
        assertEquals(CtaVariant.Chevron, ad.ctaVariant)
        assertEquals(listOf("loaded req-1"), events)
    }

    @Test
    fun noFillFailuresDisableAndShutdown() {
        // A body with only request_id is no fill, and the listener gets no failure for it; only
        // the HTTP 500 below reports one.
        server.enqueue(MockResponse().setBody("""{"request_id":"r"}"""))
        assertEquals(AdResult.NoFill, load())
        server.enqueue(MockResponse().setResponseCode(500))
        val error = (load() as AdResult.Failed).error
        assertTrue(error is EloError.NetworkError && error.throwable.message!!.startsWith("HTTP 500"))
        assertEquals(listOf("failed NetworkError"), events)

        Elo.disable()
        assertTrue(Elo.isDisabled && Elo.diagnosticsSnapshot().isDisabled)
        // While disabled, a load answers NoFill without a request, so the count stays at the two
        // made before.
        assertEquals(AdResult.NoFill, load())
        Elo.enable()
        assertEquals(2, server.requestCount)

        Elo.shutdown()
        assertEquals(AdResult.Failed(EloError.NotConfigured), load())
        assertEquals(emptyList<String>(), Elo.mediationDebugSnapshot().networkIds)
    }

    @Test
    fun timeoutFails() = runTest {
        // The server never answers, so the load ends on the SDK's own timeout.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        assertEquals(AdResult.Failed(EloError.Timeout), Elo.loadAd(chat))
    }

    @Test
    fun identityGeoAndConsentGoIntoTheNextRequest() {
        Elo.setUserIdentity("user-7", EloUserData(age = 30))
        // The IAB TCF keys are read from the app's default shared preferences.
        app.getSharedPreferences("${app.packageName}_preferences", 0).edit()
            .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "CP-tcf").apply()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // 52.51234 and 13.40567 are sent as 52.51 and 13.41, so the request carries two decimals.
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.51234; longitude = 13.40567; time = 1 }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        server.enqueue(MockResponse().setBody("""{"request_id":"r"}"""))
        load()
        val body = take().body.readUtf8()
        assertTrue(body, body.contains("\"user\":{\"id\":\"user-7\",\"data\":{\"age\":30}}"))
        assertTrue(body, body.contains("\"geo\":{\"latitude\":52.51,\"longitude\":13.41}"))
        assertTrue(body, body.contains("\"consent\":{\"coppa\":0,\"tfua\":0,\"gdpr_applies\":1,\"tcf\":\"CP-tcf\"}"))

        // Clearing the identifier and the data separately removes the user block, and turning geo
        // off removes geo.
        Elo.setUserIdentifier(null)
        Elo.setUserData(null)
        Elo.setShareGeoLocation(false)
        server.enqueue(MockResponse().setBody("""{"request_id":"r"}"""))
        load()
        val plain = take().body.readUtf8()
        assertFalse(plain, plain.contains("\"user\":") || plain.contains("\"geo\""))
    }

    @Test
    fun geoNeedsThePermission() {
        // No location permission is granted here, so geo is left out even though sharing is on.
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 1.0; longitude = 2.0; time = 1 }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        server.enqueue(MockResponse().setBody("""{"request_id":"r"}"""))
        load()
        assertFalse(take().body.readUtf8().contains("\"geo\""))
    }

    @Test
    fun preloadedResultIsTakenByTheSameLoad() {
        enqueueAd()
        Elo.preloadAd(chat)
        take()
        assertTrue(load() is AdResult.Loaded)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun renderAndImpressionAreTrackedOncePerAd() {
        val ad = loadAd()
        // This 503 answers the render ping; the impression ping then gets the fail-fast 204, which
        // is recorded as Delivered.
        server.enqueue(MockResponse().setResponseCode(503))
        Elo.trackRender(ad)
        Elo.trackRender(ad)
        assertEquals("/render", take().path)
        Elo.trackImpression(ad)
        // A copy has the same id, so it counts as the same ad and sends no second ping.
        Elo.trackImpression(ad.copy())
        assertEquals("/imp", take().path)
        assertEquals(listOf(Outcome.Attempting, Outcome.Failed(FailureCategory.HttpStatus(503))), awaitEntries(Event.RENDER, 2))
        assertEquals(listOf(Outcome.Attempting, Outcome.Delivered), awaitEntries(Event.IMPRESSION, 2))
        assertEquals(listOf("loaded req-1", "impression req-1"), events)
        // Three requests: the ad load, one render and one impression.
        assertEquals(3, server.requestCount)
    }

    @Test
    fun clickOpensTheClickUrl() {
        val ad = loadAd()
        Elo.trackClick(ad)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(server.url("/click").toString(), intent.dataString)
        // The click opens a view intent, and what happens after that cannot be seen, hence
        // Unobservable.
        assertEquals(listOf(Outcome.Unobservable), entries(Event.CLICK))
        assertEquals("clicked req-1", events.last())
    }

    @Test
    fun tapsPostAdTapEventsUpToTheCap() {
        val ad = loadAd()
        val tap = AdTap(AdTapRegion.CTA, 0.9f, 0.5f, 320f, 48f, true)
        // One tap beyond the cap is sent, and only the capped number is attempted.
        repeat(AdTrackingRegistry.MAX_TAPS_PER_SHOWING + 1) { Elo.trackTap(ad, tap) }
        val request = take()
        val body = request.body.readUtf8()
        assertEquals("/v1/sdk-events", request.path)
        // ad_opportunity_id is the request id and ad_id is the creative id.
        assertTrue(body, body.startsWith("{\"type\":\"ad_tap\",\"ad_opportunity_id\":\"req-1\",\"ad_id\":\"cr-1\""))
        assertTrue(body, body.contains("\"region\":\"cta\"") && body.contains("\"opens_off_surface\":true"))
        assertEquals(AdTrackingRegistry.MAX_TAPS_PER_SHOWING, entries(Event.TAP).count { it == Outcome.Attempting })
    }

    @Test
    fun diagnosticsAndMediationSnapshotsDescribeTheLoad() {
        // With capture on, the operation keeps pretty-printed payloads. The request side holds
        // counts instead of chat text.
        Elo.setRequestPayloadCaptureEnabled(true)
        enqueueAd()
        load()
        val operation = Elo.diagnosticsSnapshot().operations.last()
        assertEquals("req-1", operation.serverRequestId)
        assertTrue(operation.requestPayload!!.contains("\"message_count\": 1"))
        assertFalse(operation.requestPayload!!.contains("running shoes"))
        assertTrue(operation.responsePayload!!.contains("\"title\": \"Runner\""))
        val round = Elo.mediationDebugSnapshot().lastRound!!
        // The ecpm of 2.5 becomes the single network's bid, and that network wins.
        assertEquals(mapOf("elo" to EloMediationDebugSnapshot.Outcome.Bid(2.5)), round.outcomes)
        assertEquals("elo", round.winnerNetworkId)
    }

    @Test
    fun releaseRunsItsCallbackOnce() {
        var released = 0
        // A copy with a new id reports the Control variant, although the loaded ad was Chevron.
        val ad = loadAd().copy(id = "own", onRelease = { released++ })
        assertEquals(CtaVariant.Control, ad.ctaVariant)
        ad.releaseResources()
        @Suppress("DEPRECATION")
        ad.release()
        // releaseResources and the deprecated release together run the callback once.
        assertEquals(1, released)
        ad.ctaVariant = CtaVariant.Chevron
        // A variant set on an ad is kept by a copy with the same id.
        assertEquals(CtaVariant.Chevron, ad.copy().ctaVariant)
    }
}
