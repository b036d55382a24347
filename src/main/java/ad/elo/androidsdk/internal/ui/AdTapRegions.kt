/*
 * Collects the layout coordinates of a post's tap regions and of the post container, and turns
 * them into region frames in the container's local space, the space the tap position is read in.
 * A region or container that is no longer attached gives no frame.
 */
package ad.elo.androidsdk.internal.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

/** The measured tap regions of one ad post; create one per post and pass it to every region. */
class AdTapRegions {
    private val regions = HashMap<AdTapRegion, LayoutCoordinates>()
    private var container: LayoutCoordinates? = null

    internal fun set(region: AdTapRegion, coords: LayoutCoordinates) {
        regions[region] = coords
    }

    internal fun setContainer(coords: LayoutCoordinates) {
        container = coords
    }

    /** Each attached region's unclipped bounds in the container's local coordinates. */
    internal fun frames(): Map<AdTapRegion, Rect> {
        val box = container?.takeIf { it.isAttached } ?: return emptyMap()
        return regions.filterValues { it.isAttached }
            .mapValues { (_, coords) -> box.localBoundingBoxOf(coords, clipBounds = false) }
    }
}
