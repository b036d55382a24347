/*
 * The outcome of one ad load: a loaded ad, no fill, or a failure with its error.
 */
package ad.elo.androidsdk

sealed class AdResult {
    data class Loaded(val ad: EloAd) : AdResult()

    /** The server answered without an ad, or the SDK is disabled. */
    data object NoFill : AdResult()

    data class Failed(val error: EloError) : AdResult()
}
