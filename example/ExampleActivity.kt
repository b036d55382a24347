package ad.elo.androidsdk.example

import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ChatMessage.Role
import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloConfiguration
import ad.elo.androidsdk.EloNetworkConfiguration
import ad.elo.androidsdk.ui.EloKeyboardBannerAd
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** A chat screen host: configures the SDK and shows a keyboard banner for a two-message chat. */
class ExampleActivity : ComponentActivity() {
    /** The banner's last result, kept for whoever drives this activity. */
    var result: AdResult? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Elo.configure(this, EloConfiguration(EloNetworkConfiguration("example-publisher", "example-ad-unit", apiBaseUrl())))
        val chat = listOf(
            ChatMessage(Role.User, "Which running shoes suit a beginner?"),
            ChatMessage(Role.Assistant, "Look for a cushioned, neutral shoe and try it on late in the day."),
        )
        setContent {
            EloKeyboardBannerAd(messages = chat, onResult = {
                result = it
                Log.i("ExampleActivity", "ad result: $it")
            })
        }
    }

    /** The ad server's base URL: system property elo.apiBaseUrl, else env ELO_API_BASE_URL. */
    private fun apiBaseUrl(): String =
        System.getProperty("elo.apiBaseUrl")?.takeIf { it.isNotBlank() }
            ?: System.getenv("ELO_API_BASE_URL")?.takeIf { it.isNotBlank() }
            ?: error("Set the ad server URL: -Delo.apiBaseUrl=... or ELO_API_BASE_URL")
}
