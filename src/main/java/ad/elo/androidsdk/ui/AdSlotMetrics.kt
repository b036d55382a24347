/*
 * Holds fixed Compose Dp size tokens for the strip and card ad slots in one internal object. Each
 * slot has a mark size, mark corner radius, row padding and row height; the card mark's 56dp
 * equals its row height.
 */
package ad.elo.androidsdk.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Size tokens shared by the strip and card ad slots.
 *
 * ### Mark sizing
 *
 * * strip uses a 40dp mark.
 * * card uses a 56dp mark.
 */

internal object AdSlotMetrics {

    // ── Strip (mark row) ────────────────────────────────────────

    /**
     * 40dp square. Smaller than the card mark.
     */
    val stripMarkSize: Dp = 40.dp

    /** 10dp corner radius of the strip mark. */
    val stripMarkCornerRadius: Dp = 10.dp

    /** 14dp interior padding of the strip row. */
    val stripRowPadding: Dp = 14.dp

    /** 48dp height of the strip row. */
    val stripRowHeight: Dp = 48.dp

    /** 56dp height of the card row. */
    val cardRowHeight: Dp = 56.dp

    /** 56dp square. Mark on the card. */
    val cardMarkSize: Dp = 56.dp

    /**
     * 6dp corner radius of the card mark, smaller than the strip mark's 10dp even though the card
     * mark is larger.
     */
    val cardMarkCornerRadius: Dp = 6.dp

    /** 12dp interior padding of the card content. */
    val cardRowPadding: Dp = 12.dp
}
