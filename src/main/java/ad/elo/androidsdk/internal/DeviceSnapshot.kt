/*
 * Reads the device signals sent with each ad request: platform, OS version, model, locale, time
 * zone, app package and, only while geo sharing is on and the app holds a location permission, the
 * last known location rounded to the configured number of decimals. EloState sets the geo settings
 * from the configuration and from Elo.setShareGeoLocation.
 */
package ad.elo.androidsdk.internal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import com.squareup.moshi.Json
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import java.util.TimeZone

internal data class DeviceSignals(
    @Json(name = "platform") val platform: String,
    @Json(name = "os_version") val osVersion: String,
    @Json(name = "device_model") val deviceModel: String,
    @Json(name = "locale") val locale: String,
    @Json(name = "time_zone") val timeZone: String,
    @Json(name = "app_package") val appPackage: String,
    @Json(name = "geo") val geo: GeoSignals?,
)

internal data class GeoSignals(
    @Json(name = "latitude") val latitude: Double,
    @Json(name = "longitude") val longitude: Double,
)

internal object DeviceSnapshot {
    @Volatile
    var shareGeoLocation: Boolean = true

    /** Decimal places kept; null keeps the location unrounded. */
    @Volatile
    var geoLocationPrecision: Int? = 2

    fun signals(context: Context): DeviceSignals = DeviceSignals(
        platform = "android",
        osVersion = Build.VERSION.RELEASE,
        deviceModel = Build.MODEL,
        locale = Locale.getDefault().toLanguageTag(),
        timeZone = TimeZone.getDefault().id,
        appPackage = context.packageName,
        geo = if (shareGeoLocation) lastKnownLocation(context)?.let { location ->
            GeoSignals(location.latitude.rounded(), location.longitude.rounded())
        } else null,
    )

    private fun lastKnownLocation(context: Context): Location? {
        val permitted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!permitted) return null
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        // The permission was checked just above.
        @Suppress("MissingPermission")
        return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    private fun Double.rounded(): Double =
        geoLocationPrecision?.let { BigDecimal(this).setScale(it, RoundingMode.HALF_UP).toDouble() } ?: this
}
