/*
 * The public look of the SDK's own ad surfaces: colours and shape (EloAdStyle), the disclosure
 * wording (EloAdDisclosure) and the layout an owned slot uses (EloAdLayout), which also decides the
 * display position its ad requests are tagged with. Each style type has a default to start from.
 */
package ad.elo.androidsdk

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Colours and shape of an SDK-rendered ad. Start from [default] and change fields with copy().
 */
data class EloAdStyle(
    val backgroundColor: Color,
    val titleColor: Color,
    val bodyColor: Color,
    val labelColor: Color,
    val ctaBackgroundColor: Color,
    val ctaTextColor: Color,
    val markPlaceholderColor: Color,
    val cornerShape: Shape,
) {
    companion object {
        /** Light surface with dark text and a blue CTA with white text. */
        val default = EloAdStyle(
            backgroundColor = Color(0xFFF4F5F7),
            titleColor = Color(0xFF1B1C1F),
            bodyColor = Color(0xFF4A4D55),
            labelColor = Color(0xFF5F636B),
            ctaBackgroundColor = Color(0xFF1A5FD0),
            ctaTextColor = Color.White,
            markPlaceholderColor = Color(0xFFD9DCE3),
            cornerShape = RoundedCornerShape(12.dp),
        )
    }
}

/** Disclosure wording shown on SDK-rendered ads. */
data class EloAdDisclosure(
    val sponsoredText: String,
) {
    companion object {
        /** Labels the ad "Sponsored". */
        val default = EloAdDisclosure(sponsoredText = "Sponsored")
    }
}

/** Layouts of the SDK's owned ad slots, each with the display position its requests carry. */
enum class EloAdLayout(internal val displayPosition: AdDisplayPosition) {
    /** A one-row banner inline with the host content. */
    InlineBanner(AdDisplayPosition.Banner),
}
