/*
 * Tests EloNetworkAdapter, which turns an AdBidRequest into an EloClient ad request and turns the
 * response into an AdBid or null. The adapter gets fixed visitor and device providers and recorder
 * lambdas that append tagged strings to recorded. capturePayload reads the mutable capture flag,
 * so one test can switch capture between bids. The bid helper starts the adapter before every bid,
 * because bidding without start throws NotStarted. When the helper is given a DiagnosticsOperation
 * it puts it in the coroutine context, and its id then prefixes each recorded entry.
 */
package ad.elo.androidsdk.mediation.adapters

import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ContextObject
import ad.elo.androidsdk.diagnostics.DiagnosticsOperation
import ad.elo.androidsdk.internal.CtaVariant
import ad.elo.androidsdk.internal.DeviceSignals
import ad.elo.androidsdk.internal.EloClient
import ad.elo.androidsdk.mediation.AdAdapterError
import ad.elo.androidsdk.mediation.AdBid
import ad.elo.androidsdk.mediation.AdBidRequest
import ad.elo.androidsdk.mediation.AdConsent
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EloNetworkAdapterTest {
    private val server = MockWebServer()
    private val recorded = mutableListOf<String>()
    /**
     * Read by the capturePayload lambda on each bid, so changing it takes effect on the next bid.
     */
    private var capture = true
    private val adapter = EloNetworkAdapter(
        client = EloClient(server.url("/").toString(), backoff = {}),
        publisherId = "pub",
        adUnitId = "unit",
        sessionId = "session",
        visitorIdProvider = { "visitor" },
        deviceSignalsProvider = { _, _ -> DeviceSignals("android", "15", "m", "en", "UTC", "app", null) },
        requestPayloadRecorder = { id, payload -> recorded += "$id request $payload" },
        responsePayloadRecorder = { id, payload -> recorded += "$id response $payload" },
        serverRequestIdRecorder = { id, requestId -> recorded += "$id server $requestId" },
        capturePayload = { capture },
    )
    /**
     * The message and context texts contain "secret" so the payload test can check that the raw
     * text never reaches the recorder.
     */
    private val request = AdBidRequest(
        messages = listOf(ChatMessage(ChatMessage.Role.User, "secret question")),
        contextObjects = listOf(ContextObject("page", "secret page")),
        adUnitId = "unit",
        consent = AdConsent(coppa = true, tfua = false, gdprApplies = true, tcfString = "tcf"),
        timeoutMs = 1_000,
    )

    @After
    fun tearDown() = server.shutdown()

    /**
     * start runs before every bid and takes the request's own consent, which shows up in the body
     * checked in creativeBecomesABid.
     */
    private fun bid(operation: DiagnosticsOperation? = null): AdBid? = runBlocking {
        adapter.start(ApplicationProvider.getApplicationContext(), request.consent)
        if (operation == null) adapter.bid(request) else withContext(operation) { adapter.bid(request) }
    }

    /**
     * ecpm is inserted raw, so it reaches the JSON as a number. cta_text is padded with spaces to
     * check trimming.
     */
    private fun enqueue(ecpm: String) = server.enqueue(
        MockResponse().setBody(
            """{"request_id":"req","ecpm":$ecpm,"ad":{"id":"cr","title":"T","cta_text":"  Go ","click_url":"c",
            "render_url":"r","impression_url":"i","presentation":{"cta_variant":"chevron"}}}""",
        ),
    )

    /**
     * Throws AssertionError, not AdAdapterError, when the bid succeeds, so the catch cannot hide a
     * missing failure.
     */
    private fun error(): AdAdapterError = try {
        bid()
        throw AssertionError("no error")
    } catch (e: AdAdapterError) {
        e
    }

    @Test
    fun bidBeforeStartIsNotStarted() {
        val thrown = runCatching { runBlocking { adapter.bid(request) } }.exceptionOrNull()
        assertEquals(AdAdapterError.NotStarted, thrown)
    }

    @Test
    fun creativeBecomesABid() {
        // A negative ecpm of -1.5 becomes a cpm of 0.0 in the bid.
        enqueue("-1.5")
        val bid = bid()!!
        assertEquals(0.0, bid.cpm, 0.0)
        // The bid's ad id is the server request_id, creativeId is the creative's own id, and "  Go
        // " is trimmed to "Go".
        assertEquals(listOf("req", "cr", "T", "Go"), listOf(bid.ad.id, bid.ad.creativeId, bid.ad.title, bid.ad.ctaText))
        assertEquals(CtaVariant.Chevron, bid.ad.ctaVariant)
        val body = server.takeRequest().body.readUtf8()
        // The boolean consent fields are sent as 1 and 0, e.g. coppa = true becomes "coppa":1.
        assertTrue(body, body.contains("\"consent\":{\"coppa\":1,\"tfua\":0,\"gdpr_applies\":1,\"tcf\":\"tcf\"}"))
        enqueue("2.4")
        assertEquals(2.4, bid()!!.cpm, 0.0)
        // A response with no ad gives a null bid, not an error.
        server.enqueue(MockResponse().setBody("""{"request_id":"none"}"""))
        assertNull(bid())
    }

    @Test
    fun failuresMapOntoAdapterErrors() {
        server.enqueue(MockResponse().setResponseCode(500))
        // A 500 surfaces as an adapter error whose message starts with "HTTP 500".
        assertTrue(error().message!!.startsWith("HTTP 500"))
        // An "ad" that is an array instead of an object is rejected as InvalidCreative.
        server.enqueue(MockResponse().setBody("""{"request_id":"a","ad":[]}"""))
        assertTrue(error() is AdAdapterError.InvalidCreative)
    }

    @Test
    fun payloadsAreCapturedOnlyWithCaptureOnAndAnOperation() {
        enqueue("1")
        bid(DiagnosticsOperation("op"))
        // Entries come in the order request payload, server request id, response payload, each
        // tagged with the operation id "op".
        assertEquals(listOf("op request", "op server", "op response"), recorded.map { it.split(" ").take(2).joinToString(" ") })
        // The request payload summarises messages by count and context objects by type, so the
        // check just below finds no raw text.
        assertTrue(recorded[0].contains("\"message_count\": 1") && recorded[0].contains("\"type\": \"page\""))
        assertFalse(recorded[0].contains("secret"))
        assertTrue(recorded[2].contains("\"title\": \"T\""))

        recorded.clear()
        capture = false
        enqueue("1")
        bid(DiagnosticsOperation("op"))
        enqueue("1")
        bid()
        // With capture off, only the server request id is recorded for an operation. With no
        // operation at all, nothing is recorded.
        assertEquals(listOf("op server req"), recorded)
    }
}
