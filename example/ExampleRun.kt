package ad.elo.androidsdk.example

import ad.elo.androidsdk.AdResult
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs ExampleActivity under Robolectric and prints what its banner shows. Not part of the test suite. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup()
            .windowFocusChanged(true).get() // a device gives the shown window focus; the impression needs it
        val deadline = System.currentTimeMillis() + 15_000
        var texts: List<Pair<String, Boolean>> = emptyList()
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val root = composeRoot(activity.window.decorView)
            texts = root?.let { screenTexts(it.semanticsOwner.unmergedRootSemanticsNode) }.orEmpty()
            if (activity.result.let { it != null && (it !is AdResult.Loaded || texts.any { t -> t.second }) }) break
            Thread.sleep(50)
        }
        // Keep the banner on screen past the 1 s impression dwell (a real-time delay), so the impression ping goes out too.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
        // Not clickable: the sponsored label, the title, the description; the clickable text is the CTA.
        val plain = texts.filterNot { it.second }.map { it.first }
        println("banner label:       ${plain.getOrNull(0)}")
        println("banner title:       ${plain.getOrNull(1)}")
        println("banner description: ${plain.getOrNull(2)}")
        println("banner CTA:         ${texts.firstOrNull { it.second }?.first}")
        println("ad result:          ${activity.result}")
        check(activity.result is AdResult.Loaded) { "no ad shown within 15 s" }
    }

    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    /** Every text on screen in drawing order, with whether its node is clickable. */
    private fun screenTexts(node: SemanticsNode): List<Pair<String, Boolean>> {
        val own = node.config.getOrNull(SemanticsProperties.Text).orEmpty()
            .map { it.text to (SemanticsActions.OnClick in node.config) }
        return own + node.children.flatMap { screenTexts(it) }
    }
}
