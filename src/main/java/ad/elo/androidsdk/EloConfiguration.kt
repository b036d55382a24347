/*
 * The settings Elo.configure applies: the network credentials with the API base URL, the COPPA and
 * TFUA flags, geo sharing with its precision, and the log level. Nothing here is checked; the
 * ConfigurationValidator reports issues and the configuration applies all the same.
 */
package ad.elo.androidsdk

/**
 * Full SDK configuration.
 *
 * @property geoLocationPrecision decimal places kept of the latitude and longitude; null keeps them unrounded.
 */
data class EloConfiguration(
    val network: EloNetworkConfiguration,
    val coppa: Boolean = false,
    val tfua: Boolean = false,
    val shareGeoLocation: Boolean = true,
    val geoLocationPrecision: Int? = 2,
    val logLevel: EloLogLevel = EloLogLevel.Warn,
)

/**
 * Publisher credentials and the ad server the SDK talks to.
 *
 * @property apiBaseUrl base URL of the Elo API; it ends in "/".
 */
data class EloNetworkConfiguration(
    val publisherId: String,
    val adUnitId: String,
    val apiBaseUrl: String = DEFAULT_API_BASE_URL,
) {
    companion object {
        const val DEFAULT_API_BASE_URL = "https://api.elo.ad/"
    }
}

/** How much the SDK logs; each level includes the ones before it. */
enum class EloLogLevel { None, Error, Warn, Info, Debug }
