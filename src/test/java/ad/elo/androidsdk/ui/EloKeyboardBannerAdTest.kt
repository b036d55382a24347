/*
 * Robolectric UI tests for EloKeyboardBannerAd in a ComponentActivity, with Elo configured against
 * a MockWebServer. The dispatcher logs every request's path and body into calls and answers
 * /v1/ads with an ad numbered by its own count, after waiting on gate. Every other path gets an
 * empty 204. Tests pump the main looper by hand through idle and await and read visible text from
 * the semantics tree. They check render, impression and tap traffic by counting paths in calls.
 * tearDown opens the gate, clears content, shuts Elo down, then resets AdTrackingRegistry and the
 * server.
 */
package ad.elo.androidsdk.ui

import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ChatMessage.Role.User
import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.EloConfiguration
import ad.elo.androidsdk.EloNetworkConfiguration
import ad.elo.androidsdk.internal.ui.AdTrackingRegistry
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties.ContentDescription
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EloKeyboardBannerAdTest {
    private val server = MockWebServer()
    /**
     * Concurrent lists, because the dispatcher appends from server threads while the test thread
     * reads.
     */
    private val calls = CopyOnWriteArrayList<Pair<String, String>>() // path, body
    private val results = CopyOnWriteArrayList<AdResult>()
    /**
     * Volatile because tests replace the latch on the main thread while the dispatcher thread
     * awaits it. A count of 0 lets every load through at once.
     */
    @Volatile private var gate = CountDownLatch(0) // holds ad responses
    /**
     * The window starts focused, since impressions wait for focus as
     * noImpressionWhileHostWindowUnfocused shows.
     */
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup().windowFocusChanged(true)
    private val activity = controller.get()
    private val hi = listOf(ChatMessage(User, "hi"))

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                calls += request.path!! to request.body.readUtf8()
                if (request.path != "/v1/ads") return MockResponse().setResponseCode(204)
                // calls already holds this request, so n is 1-based: the first load yields r1, c1,
                // "Title 1" and "Go 1".
                val n = count("/v1/ads") // loads never overlap here
                // A latch of 1 holds the response until the test counts down. The 10 s timeout
                // keeps a forgotten gate from hanging the server.
                gate.await(10, SECONDS)
                return MockResponse().setBody(
                    """{"request_id":"r$n","ad":{"id":"c$n","title":"Title $n","cta_text":"Go $n","click_url":"https://x/$n",""" +
                        """"render_url":"${server.url("/render")}","impression_url":"${server.url("/imp")}"}}""")
            }
        }
        server.start()
        // The SDK's API base URL is the mock server root, so ad, render, impression and event
        // calls all land in calls.
        Elo.configure(activity.application, EloConfiguration(EloNetworkConfiguration("pub", "unit", server.url("/").toString())))
    }

    @After fun tearDown() {
        gate.countDown()
        // Clearing content disposes the banner before Elo shuts down.
        activity.setContent {} // no dwell timer may outlive the test
        idle()
        Elo.shutdown()
        AdTrackingRegistry.reset()
        server.shutdown()
    }

    /**
     * Robolectric's main looper runs queued tasks only when idled, so every wait goes through
     * this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [get] is neither null nor false. */
    private fun <T : Any> await(what: String, get: () -> T?): T {
        // 10 s deadline in nanoseconds. The 5 ms sleep between polls gives network threads time to
        // deliver.
        val end = System.nanoTime() + 10_000_000_000
        while (true) {
            idle()
            get()?.takeIf { it != false }?.let { return it }
            check(System.nanoTime() < end) { "timed out: $what" }
            Thread.sleep(5)
        }
    }

    /**
     * Waits in real time while still pumping the looper. For 1_500 ms the condition turns true
     * once 1_500_000_000 ns have passed.
     */
    private fun idleFor(ms: Long) = System.nanoTime().let { t -> await("$ms ms") { System.nanoTime() - t > ms * 1_000_000 } }

    private fun count(path: String) = calls.count { it.first == path }

    /** Sets [content] if any, then waits for the [n]th result, a loaded ad. */
    private fun show(n: Int = 1, content: (@Composable () -> Unit)? = { Banner() }): EloAd {
        content?.let { activity.setContent(content = it) }
        return await("ad $n") { (results.getOrNull(n - 1) as? AdResult.Loaded)?.ad }
    }

    @Composable private fun Banner(messages: List<ChatMessage> = hi, placeholder: Boolean = true) =
        EloKeyboardBannerAd(messages, showLoadingPlaceholder = placeholder, loadingAccessibilityLabel = "Wait", onResult = { results += it })

    private fun content() = activity.findViewById<ViewGroup>(android.R.id.content)!!

    /**
     * The ComposeView set by setContent holds the view that implements ViewRootForTest as its
     * first child.
     */
    private fun root() = (content().getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest

    /**
     * Reads the unmerged tree and pairs each node with each of its text and content-description
     * strings, in tree order.
     */
    private fun nodes() = root().semanticsOwner.getAllSemanticsNodes(true).flatMap { n ->
        (n.config.getOrNull(Text).orEmpty().map { it.text } + n.config.getOrNull(ContentDescription).orEmpty()).map { n to it }
    }

    private fun labels() = nodes().map { it.second }

    @Test fun showsLoadedBanner() {
        show()
        assertEquals(listOf("Sponsored", "Title 1", "Go 1"), labels())
        // A banner load reports its display_position as "banner".
        assertEquals("banner", JSONObject(calls.first { it.first == "/v1/ads" }.second).getString("display_position"))
    }

    @Test fun placeholderOnlyWhileLoadingAndEnabled() {
        // Pass 0 has the placeholder on and pass 1 has it off. key(on) makes a fresh banner, so
        // each pass sends its own load and waits for request i + 1.
        for ((i, on) in listOf(true, false).withIndex()) {
            gate = CountDownLatch(1)
            activity.setContent { key(on) { Banner(placeholder = on) } }
            // Wait until the held load has reached the server, so the UI is still in its loading
            // state.
            await("request") { count("/v1/ads") > i }
            assertEquals(if (on) listOf("Wait") else emptyList(), labels())
            // With the placeholder off, the banner takes no height while loading.
            if (!on) assertEquals(0, root().view.height)
            gate.countDown()
            // Once the gate opens, result i + 1 is the loaded ad from this pass.
            show(i + 1, null)
            assertEquals(listOf("Sponsored", "Title ${i + 1}", "Go ${i + 1}"), labels())
        }
    }

    @Test fun ctaTapPostsLocatedTapEvent() {
        show()
        // Centre of the CTA node's bounds in root coordinates, used as the touch point.
        val cta = nodes().first { it.second == "Go 1" }.first.boundsInRoot.center
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // The event time is 10 * action: DOWN (0) at 0 ms and UP (1) at 10 ms, so the release
            // follows the press.
            content().dispatchTouchEvent(MotionEvent.obtain(0, 10L * action, action, cta.x, cta.y, 0))
            idle()
        }
        // The tap is reported as a POST to /v1/sdk-events.
        val event = JSONObject(await("tap") { calls.firstOrNull { it.first == "/v1/sdk-events" } }.second)
        val tap = event.getJSONObject("event_data")
        assertEquals("ad_tap cta", event.getString("type") + " " + tap.getString("region"))
        // The row spans the root minus the 16dp side margins; the CTA is vertically centred.
        val r = root()
        val pad = 16 * r.density.density
        // With pad = 16dp in pixels, the expected fraction is (cta.x - pad) / (width - 2 * pad).
        assertEquals((cta.x - pad) / (r.view.width - 2 * pad), tap.getDouble("x_fraction").toFloat(), 0.01f)
        assertEquals(0.5, tap.getDouble("y_fraction"), 0.02)
        // The tap also starts an activity for the ad's click_url.
        assertEquals("https://x/1", shadowOf(activity.application).nextStartedActivity.dataString)
    }

    @Test fun impressionOnceAfterDwellWhileResumed() {
        show()
        // While paused, the render ping still goes out but the impression is held back.
        controller.pause()
        await("render") { count("/render") == 1 }
        idleFor(1_500) // the dwell delay runs on real time, not on the looper clock
        assertEquals(0, count("/imp"))
        val resumed = System.nanoTime()
        controller.resume()
        await("impression") { count("/imp") == 1 }
        // The impression came at least 1 s after resume, so the dwell time counts from resume, not
        // from render.
        assertTrue(System.nanoTime() - resumed >= 1_000_000_000)
        // A second pause and resume does not send a second impression.
        controller.pause().resume()
        idleFor(1_300)
        assertEquals(1, count("/imp"))
    }

    @Test fun noImpressionWhileHostWindowUnfocused() {
        show()
        controller.windowFocusChanged(false)
        await("render") { count("/render") == 1 }
        idleFor(1_500)
        assertEquals(0, count("/imp"))
        controller.windowFocusChanged(true)
        await("impression") { count("/imp") == 1 }
        // Regaining focus sends the impression but does not repeat the render ping.
        assertEquals(1, count("/render"))
    }

    @Test fun newAdReplacesAndReleasesOldOne() {
        // Changing this state gives the banner new messages, which triggers a second load.
        var messages by mutableStateOf(hi)
        val first = show { Banner(messages) }
        messages = hi + ChatMessage(User, "more")
        val second = show(2, null)
        assertEquals(listOf("Sponsored", "Title 2", "Go 2"), labels())
        // No public release state and no onRelease from the adapter: read the private flag.
        val released = EloAd::class.java.getDeclaredField("released").apply { isAccessible = true }
        // Replacing the ad released the first one, while the one on screen stays unreleased.
        assertEquals(listOf(true, false), listOf(first, second).map { released.getBoolean(it) })
        // Disposing the banner also releases the ad it was showing.
        activity.setContent {}
        idle()
        assertTrue(released.getBoolean(second))
    }
}
