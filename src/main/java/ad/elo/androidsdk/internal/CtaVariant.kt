/*
 * How the banner presents its call to action: the Control button, or a chevron in its place. The
 * server names the variant in the creative's presentation.
 */
package ad.elo.androidsdk.internal

internal enum class CtaVariant(val wireValue: String) {
    Control("control"),
    Chevron("chevron"),
    ;

    companion object {
        /** An unknown or missing value falls back to [Control]. */
        fun fromWireValue(value: String?): CtaVariant = entries.firstOrNull { it.wireValue == value } ?: Control
    }
}
