/*
 * The SDK-level ad lifecycle callbacks, the user data an app can attach to requests, and the chat
 * input an ad request is built from.
 */
package ad.elo.androidsdk

/** SDK-level ad lifecycle callbacks; every method does nothing unless overridden. */
interface EloAdListener {
    fun onAdLoaded(ad: EloAd) {}

    fun onAdFailedToLoad(error: EloError) {}

    fun onAdImpression(ad: EloAd) {}

    fun onAdClicked(ad: EloAd) {}
}

/** Optional user data sent with ad requests. */
data class EloUserData(
    val age: Int? = null,
    val gender: String? = null,
    val interests: List<String>? = null,
)

/** One message of the conversation an ad is matched to. */
data class ChatMessage(val role: Role, val content: String) {
    enum class Role { User, Assistant, System }
}

/** App context sent along with the conversation. */
data class ContextObject(val type: String, val description: String)
