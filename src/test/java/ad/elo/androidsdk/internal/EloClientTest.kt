/*
 * Tests EloClient against a MockWebServer: lenient JSON decoding, one retry on a dropped
 * connection, how HTTP and body failures map onto EloError subtypes, keeping the state header off
 * a redirect to another origin, and that VisitorId persists. Each test queues canned responses and
 * then calls the blocking requestAd helper. The backoff lambda records each requested delay
 * instead of sleeping, so the retry test checks the delays without waiting for them.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloError
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EloClientTest {
    private val server = MockWebServer()
    private val backoffs = mutableListOf<Long>()
    /**
     * Each delay the client asks for is appended to backoffs and returns at once, so backoffs
     * lists every backoff in the order requested.
     */
    private val client = EloClient(server.url("/").toString(), backoff = { backoffs += it })
    private val request = AdRequest(
        "pub", "unit", "s", "v", emptyList(), null, null,
        ConsentSignals(0, 0, null, null, null, null, null),
        DeviceSignals("android", "15", "m", "en", "UTC", "app", null), null,
    )

    @After
    fun tearDown() = server.shutdown()

    /**
     * The suspend call is run with runBlocking, and "state" is the value
     * stateHeaderStaysOnTheApiOrigin later expects on STATE_HEADER.
     */
    private fun requestAd() = runBlocking { client.requestAd(request, "state") }

    /**
     * The AssertionError from fail is not an EloError, so it escapes the catch and a success fails
     * the test. An EloError of another subtype fails on the cast to T.
     */
    private inline fun <reified T : EloError> failure(): T = try {
        requestAd()
        fail("no error") as Nothing
    } catch (e: EloError) {
        e as T
    }

    @Test
    fun readsNumbersAndOfferTypesLeniently() {
        // The %s slot is filled by format with the offer_type value for each response.
        val ad = """"ad":{"id":"c","title":"t","click_url":"u","render_url":"r","impression_url":"i","offer_type":"%s"}"""
        server.enqueue(MockResponse().setBody("""{"request_id":"a","ecpm":"3.5",${ad.format("app")}}"""))
        // An ecpm of "n/a" and the unknown offer type "lottery" come back as null instead of
        // failing the whole decode.
        server.enqueue(MockResponse().setBody("""{"request_id":"b","ecpm":"n/a",${ad.format("lottery")}}"""))
        val first = requestAd()
        assertEquals(3.5, first.ecpm)
        assertEquals(OfferType.App, first.ad!!.offerType)
        val second = requestAd()
        assertNull(second.ecpm)
        assertNull(second.ad!!.offerType)
    }

    @Test
    fun retriesOnceOnADroppedConnection() {
        // One dropped attempt followed by a success gives exactly one retry, with a single 300 ms
        // backoff.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        server.enqueue(MockResponse().setBody("""{"request_id":"a"}"""))
        assertEquals("a", requestAd().requestId)
        assertEquals(listOf(300L), backoffs)

        // After two drops in a row the retry also fails and a NetworkError surfaces. requestCount
        // 4 is the 2 attempts above plus 2 here, so no third attempt is made.
        repeat(2) { server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)) }
        failure<EloError.NetworkError>()
        assertEquals(4, server.requestCount)
    }

    @Test
    fun mapsHttpAndBodyFailures() {
        server.enqueue(MockResponse().setResponseCode(503))
        assertEquals(503, failure<EloError.ServerError>().statusCode)
        // A 204 carries no body and decodes as an error, as does a body without request_id two
        // lines below.
        server.enqueue(MockResponse().setResponseCode(204))
        failure<EloError.DecodingError>()
        server.enqueue(MockResponse().setBody("""{"ecpm":1}"""))
        failure<EloError.DecodingError>()
        server.enqueue(MockResponse().setResponseCode(404))
        try {
            runBlocking { client.pingUrl(server.url("/imp").toString()) }
            fail()
        } catch (e: EloError.ServerError) {
            assertEquals(404, e.statusCode)
        }
        // None of these status or decoding failures asked for a backoff, so only the dropped
        // connection above led to a retry.
        assertTrue(backoffs.isEmpty())
    }

    @Test
    fun stateHeaderStaysOnTheApiOrigin() {
        val other = MockWebServer()
        other.enqueue(MockResponse().setBody("""{"request_id":"a"}"""))
        // The client follows this 302 to the second server, which supplies the response.
        server.enqueue(MockResponse().setResponseCode(302).addHeader("Location", other.url("/elsewhere")))
        requestAd()
        assertEquals("state", server.takeRequest().getHeader(STATE_HEADER))
        assertNull(other.takeRequest().getHeader(STATE_HEADER))
        other.shutdown()
    }

    @Test
    fun visitorIdIsKept() {
        val app: Application = ApplicationProvider.getApplicationContext()
        val id = VisitorId.getOrCreate(app)
        assertEquals(id, VisitorId.getOrCreate(app))
        // The id is stored in the "ad.elo.androidsdk" preferences under "visitor_id".
        assertEquals(id, app.getSharedPreferences("ad.elo.androidsdk", 0).getString("visitor_id", null))
    }
}
