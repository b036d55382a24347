/*
 * Lists the placements an ad request can be tagged with.
 */
package ad.elo.androidsdk

enum class AdDisplayPosition(val rawValue: String) {
    Card("card"),
    Banner("banner")
}
