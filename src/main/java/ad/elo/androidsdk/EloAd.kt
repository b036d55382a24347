/*
 * Holds one loaded ad's content together with the tracker, optional renderer and release callback
 * that the SDK attaches to it. Because it is a data class, equality, hashCode and copy cover only
 * constructor fields, so the release lock and flag are per instance and are not copied. The CTA
 * variant is kept outside the object in a registry keyed by id, so every instance with that id
 * sees the same value. Hidden shims keep the older constructor and copy signatures callable, and
 * releaseResources runs the release callback at most once for each instance.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.internal.AdPresentationRegistry
import ad.elo.androidsdk.internal.CtaVariant
import ad.elo.androidsdk.mediation.tracking.AdRenderer
import ad.elo.androidsdk.mediation.tracking.AdTracker

/**
 * An in-memory ad loaded by the Elo SDK.
 */
data class EloAd(
    val id: String,
    val creativeId: String,
    val title: String,
    val description: String?,
    val imageUrl: String?,
    /**
     * CTA text returned by the ad server. `null` when not set.
     */
    val ctaText: String? = null,
    internal val clickUrl: String,
    internal val tracker: AdTracker,
    // Optional mediation renderer backing this ad.
    internal val renderer: AdRenderer? = null,
    // Invoked at most once by releaseResources().
    internal val onRelease: (() -> Unit)? = null,
) {
    private val releaseLock = Any()
    /**
     * Each instance, including every copy, starts unreleased, so the once-only rule holds per
     * object rather than per ad id.
     */
    private var released = false

    /**
     * CTA presentation variant, kept in [AdPresentationRegistry] keyed by the ad id rather than
     * as a constructor field.
     */
    internal var ctaVariant: CtaVariant
        get() = AdPresentationRegistry.variant(id)
        set(value) {
            // The value is stored under the id, so a copy with the same id reads and overwrites
            // this same variant.
            AdPresentationRegistry.setVariant(id, value)
        }

    /**
     * Constructor signature without [ctaText], kept for binary compatibility. Hidden from the
     * public API surface.
     */
    @Deprecated(
        message = "Binary-compatibility shim for pre-0.4.0 adapters.",
        level = DeprecationLevel.HIDDEN,
    )
    /**
     * Forwards to the primary constructor with ctaText set to null.
     */
    constructor(
        id: String,
        creativeId: String,
        title: String,
        description: String?,
        imageUrl: String?,
        clickUrl: String,
        tracker: AdTracker,
        renderer: AdRenderer? = null,
        onRelease: (() -> Unit)? = null,
    ) : this(id, creativeId, title, description, imageUrl, null, clickUrl, tracker, renderer, onRelease)

    /**
     * `copy()` signature without [ctaText], kept for binary compatibility. The current
     * [ctaText] is carried over to the copy.
     */
    @Deprecated(
        message = "Binary-compatibility shim for pre-0.4.0 adapters.",
        level = DeprecationLevel.HIDDEN,
    )
    /**
     * The named arguments select the generated copy, which also takes ctaText, and passing
     * this.ctaText keeps the current value.
     */
    fun copy(
        id: String = this.id,
        creativeId: String = this.creativeId,
        title: String = this.title,
        description: String? = this.description,
        imageUrl: String? = this.imageUrl,
        clickUrl: String = this.clickUrl,
        tracker: AdTracker = this.tracker,
        renderer: AdRenderer? = this.renderer,
        onRelease: (() -> Unit)? = this.onRelease,
    ): EloAd = copy(
        id = id,
        creativeId = creativeId,
        title = title,
        description = description,
        imageUrl = imageUrl,
        ctaText = ctaText,
        clickUrl = clickUrl,
        tracker = tracker,
        renderer = renderer,
        onRelease = onRelease,
    )

    /**
     * Cleans up resources captured together with this ad. The release callback runs at most
     * once; later calls do nothing.
     */
    fun releaseResources() {
        // Because synchronized is inline, the return here exits releaseResources; with concurrent
        // callers, only the first one sees released as false and gets the callback.
        val release = synchronized(releaseLock) {
            if (released) return
            released = true
            onRelease
        }
        // The callback runs outside the lock, so a slow callback does not block other callers;
        // with a null onRelease, the ad is still marked released.
        release?.invoke()
    }

    /**
     * Deprecated name for [releaseResources].
     */
    @Deprecated(
        message = "Renamed to releaseResources() for cross-platform parity.",
        replaceWith = ReplaceWith("releaseResources()"),
    )
    /**
     * Forwards to releaseResources and shares its once-only flag.
     */
    fun release() = releaseResources()
}
