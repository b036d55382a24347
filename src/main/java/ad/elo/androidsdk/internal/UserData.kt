/*
 * Holds the user identity set through Elo and hands it to each ad request as user signals, or null
 * when neither an identifier nor user data was set.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloUserData
import com.squareup.moshi.Json

internal data class UserSignals(
    @Json(name = "id") val id: String?,
    @Json(name = "data") val data: EloUserData?,
)

internal object UserData {
    @Volatile
    var identifier: String? = null

    @Volatile
    var data: EloUserData? = null

    fun currentSignals(): UserSignals? {
        val identifier = identifier
        val data = data
        return if (identifier == null && data == null) null else UserSignals(identifier, data)
    }
}
