/*
 * The visitor id, one random id kept in the app's SharedPreferences so every run reports the same
 * visitor, and the state header that carries the visitor, session, publisher and ad unit ids as
 * one header-safe value (URL-safe Base64 of a JSON object).
 */
package ad.elo.androidsdk.internal

import android.content.Context
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

internal object VisitorId {
    private const val PREFS = "ad.elo.androidsdk"
    private const val KEY = "visitor_id"

    @Synchronized
    fun getOrCreate(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY, it).apply() }
    }
}

internal object StateHeader {
    fun encode(visitorId: String, sessionId: String, publisherId: String, adUnitId: String): String {
        val json = JSONObject()
            .put("visitor_id", visitorId)
            .put("session_id", sessionId)
            .put("publisher_id", publisherId)
            .put("ad_unit_id", adUnitId)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray())
    }
}
