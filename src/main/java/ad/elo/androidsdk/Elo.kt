/*
 * A process-wide singleton that forwards every call to one private EloState, so configuration,
 * listener, user identity and the disabled flag persist between calls. Configuration validates
 * settings, logs any issues as a warning and still passes the configuration on, so a flawed setup
 * is reported but not rejected. Loading, preloading, event tracking and diagnostics all read that
 * shared state, which is why the class doc asks for configure to run before ads are loaded. Public
 * loads carry no display position; only the internal loadAd overload tags a request with an
 * AdDisplayPosition.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.diagnostics.EloDiagnosticsSnapshot
import ad.elo.androidsdk.internal.ConfigurationValidator
import ad.elo.androidsdk.internal.EloLogger
import ad.elo.androidsdk.internal.EloState
import ad.elo.androidsdk.internal.device.DeviceInfo
import ad.elo.androidsdk.internal.ui.AdTap
import ad.elo.androidsdk.mediation.debug.EloMediationDebugSnapshot
import android.content.Context

/**
 * Public entry point for the Elo Android SDK.
 *
 * Configure before loading ads:
 * ```
 * Elo.configure(context, publisherId = "your-publisher-id", adUnitId = "your-ad-unit-id")
 * ```
 */
object Elo {
    /**
     * The one instance behind every method here, created once with the object, so all callers
     * share the same settings.
     */
    private val state = EloState()

    @JvmStatic
    val sdkVersion: String
        get() = DeviceInfo.SDK_VERSION

    @JvmStatic
    val isDisabled: Boolean
        get() = state.isDisabled

    // MARK: - Configuration (delegated to EloState)

    /** Configure the SDK with minimal settings. */
    @Deprecated(
        "Use Elo.configure(context, publisherId, adUnitId) instead; for COPPA/TFUA build an " +
            "EloConfiguration and call Elo.configure(context, configuration).",
    )
    /**
     * Wraps the credentials and COPPA/TFUA flags in an EloConfiguration, leaving every other field
     * at its default, and then follows the same validating configure path.
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        context: Context,
        publisherId: String,
        adUnitId: String,
        coppa: Boolean = false,
        tfua: Boolean = false,
    ) {
        configure(
            context,
            EloConfiguration(
                network = EloNetworkConfiguration(publisherId, adUnitId),
                coppa = coppa,
                tfua = tfua,
            ),
        )
    }

    /** Configure the Elo ad SDK using minimal publisher credentials and default geo location settings. */
    @JvmStatic
    @JvmOverloads
    fun configure(
        context: Context,
        publisherId: String,
        adUnitId: String,
        shareGeoLocation: Boolean = true,
        geoLocationPrecision: Int? = 2,
    ) {
        // Only the credentials and geo settings come from the caller; the other configuration
        // fields take their EloConfiguration defaults, and a null precision is passed through
        // unchanged.
        configure(
            context,
            EloConfiguration(
                EloNetworkConfiguration(publisherId, adUnitId),
                shareGeoLocation = shareGeoLocation,
                geoLocationPrecision = geoLocationPrecision,
            ),
        )
    }

    /** Configure the Elo ad SDK; validation issues are logged as a warning. */
    @JvmStatic
    fun configure(context: Context, configuration: EloConfiguration) {
        // The log level is set before validation so that the warning below is filtered by the new
        // level, not by whatever level was active before.
        EloLogger.setLevel(configuration.logLevel)
        val issues = ConfigurationValidator.validate(configuration)
        if (issues.isNotEmpty()) {
            // Each issue becomes its own indented bullet; for example, two issues with messages
            // "a" and "b" give "  - a\n  - b".
            val summary = issues.joinToString("\n  - ", prefix = "  - ") { it.message }
            EloLogger.warn("Elo configuration validation found ${issues.size} issue(s):\n$summary")
        }
        // The issue count goes along with the configuration, which is applied even when issues
        // were found.
        state.configure(context, configuration, issues.size)
    }

    // MARK: - Lifecycle (delegated to EloState)

    @JvmStatic
    fun disable() {
        // Only sets the flag that isDisabled reports; how loading and tracking respond to it is
        // decided inside EloState.
        state.isDisabled = true
    }

    @JvmStatic
    fun enable() {
        state.isDisabled = false
    }

    /** Set or clear the listener for SDK-level ad lifecycle callbacks. */
    @JvmStatic
    fun setListener(listener: EloAdListener?) {
        state.setListener(listener)
    }

    /** Override whether geo location is shared. */
    @JvmStatic
    fun setShareGeoLocation(enabled: Boolean) {
        state.setShareGeoLocation(enabled)
    }

    /** Set or clear the user identifier used for ad requests. */
    @JvmStatic
    fun setUserIdentifier(identifier: String?) {
        state.setUserIdentifier(identifier)
    }

    /** Set or clear optional user data. */
    @JvmStatic
    fun setUserData(userData: EloUserData?) {
        state.setUserData(userData)
    }

    /** Set the user identifier and optional user data together. */
    @JvmStatic
    fun setUserIdentity(userIdentifier: String?, userData: EloUserData?) {
        state.setUserIdentity(userIdentifier, userData)
    }

    /** Enable or disable capture of the serialized ad request payload for diagnostics. */
    @JvmStatic
    fun setRequestPayloadCaptureEnabled(enabled: Boolean) {
        state.setRequestPayloadCaptureEnabled(enabled)
    }

    // MARK: - Ad Loading

    @JvmStatic
    @JvmOverloads
    suspend fun loadAd(messages: List<ChatMessage>, contextObjects: List<ContextObject> = emptyList()): AdResult {
        // A null display position means the request carries no placement tag.
        return state.loadAd(messages, contextObjects, null)
    }

    /** Preload an ad for the given messages. */
    @JvmStatic
    @JvmOverloads
    fun preloadAd(messages: List<ChatMessage>, contextObjects: List<ContextObject> = emptyList()) {
        // Unlike loadAd, this does not suspend and returns no result to the caller.
        state.preloadAd(messages, contextObjects, null)
    }

    // MARK: - Event Tracking

    @JvmStatic
    fun trackRender(ad: EloAd) {
        state.trackRender(ad)
    }

    @JvmStatic
    fun trackImpression(ad: EloAd) {
        state.trackImpression(ad)
    }

    @JvmStatic
    fun trackClick(ad: EloAd) {
        state.trackClick(ad)
    }

    /** Tracks a tap on the ad together with its tap details. */
    internal fun trackTap(ad: EloAd, tap: AdTap) {
        // Kept internal and without JvmStatic, so only SDK code such as the tap handling in the UI
        // layer can report tap details.
        state.trackTap(ad, tap)
    }

    /** Internal overload that tags the request with a display position. */
    internal suspend fun loadAd(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject>,
        displayPosition: AdDisplayPosition,
    ): AdResult {
        // Same path as the public loadAd, but it passes a real position instead of null.
        return state.loadAd(messages, contextObjects, displayPosition)
    }

    // MARK: - Diagnostics (delegated to EloState)

    @JvmStatic
    fun mediationDebugSnapshot(): EloMediationDebugSnapshot {
        return state.mediationDebugSnapshot()
    }

    @JvmStatic
    fun diagnosticsSnapshot(): EloDiagnosticsSnapshot {
        return state.diagnosticsSnapshot()
    }

    @JvmStatic
    fun shutdown() {
        // Forwards to EloState.
        state.shutdown()
    }
}
