/*
 * Static facts about the SDK build that are reported to the server and the app.
 */
package ad.elo.androidsdk.internal.device

internal object DeviceInfo {
    const val SDK_VERSION = "0.4.0"
}
