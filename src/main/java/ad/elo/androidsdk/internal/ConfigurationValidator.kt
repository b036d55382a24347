/*
 * Checks a configuration and returns every issue found; it rejects nothing, so Elo.configure can
 * log the issues and still apply the configuration. EloLogger writes to android.util.Log at or
 * below the configured level.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloConfiguration
import ad.elo.androidsdk.EloLogLevel
import android.util.Log
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal object ConfigurationValidator {
    data class Issue(val message: String)

    private val PRECISION_RANGE = 0..6

    fun validate(configuration: EloConfiguration): List<Issue> = buildList {
        val network = configuration.network
        if (network.publisherId.isBlank()) add(Issue("publisherId is blank"))
        if (network.adUnitId.isBlank()) add(Issue("adUnitId is blank"))
        configuration.geoLocationPrecision?.takeIf { it !in PRECISION_RANGE }?.let {
            add(Issue("geoLocationPrecision $it is outside $PRECISION_RANGE"))
        }
        // toHttpUrlOrNull accepts only http and https URLs.
        if (network.apiBaseUrl.toHttpUrlOrNull() == null) {
            add(Issue("apiBaseUrl \"${network.apiBaseUrl}\" is not an http(s) URL"))
        }
    }
}

internal object EloLogger {
    private const val TAG = "Elo"

    @Volatile
    private var level = EloLogLevel.Warn

    fun setLevel(level: EloLogLevel) {
        this.level = level
    }

    fun warn(message: String) {
        if (level >= EloLogLevel.Warn) Log.w(TAG, message)
    }
}
