/*
 * The closed set of errors the SDK reports; each is a throwable, so the client can throw them.
 */
package ad.elo.androidsdk

sealed class EloError(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    class NetworkError(val throwable: Throwable) : EloError(throwable.message, throwable)

    class ServerError(val statusCode: Int, val description: String?) : EloError("HTTP $statusCode: $description")

    class DecodingError(val detail: String) : EloError(detail)

    data object Timeout : EloError("Ad request timed out")

    data object NotConfigured : EloError("Elo SDK is not configured")
}
