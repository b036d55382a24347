/*
 * Builds a lazily created Retrofit, OkHttp and Moshi stack against one API origin, and exposes ad
 * requests, tracking pings and SDK event posts that turn failed HTTP responses into EloError
 * values. Every request gets a User-Agent header and an origin check that drops X-Elo-State when
 * scheme, host or port differ from the base URL. Only requestAd retries: a transient IOException
 * earns one more attempt after a backoff, while JSON errors and non-2xx responses fail at once.
 * close releases the shared client's dispatcher threads and pooled connections.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloError
import ad.elo.androidsdk.internal.device.DeviceInfo
import android.util.Log
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Library-internal HTTP client. Wraps Retrofit + OkHttp + Moshi.
 */
internal open class EloClient(
    baseUrl: String,
    private val userAgent: String = "EloAndroidSDK/${DeviceInfo.SDK_VERSION}",
    private val backoff: suspend (Long) -> Unit = { delay(it) },
) {
    // Parsed once at construction, so a malformed base URL makes toHttpUrl throw before any
    // request is made.
    private val apiOrigin = baseUrl.toHttpUrl()

    private object RetryPolicy {
        // Counts the first try, so a request gets at most one retry.
        internal const val MAX_ATTEMPTS = 2
        internal const val BACKOFF_MS = 300L
        // Applies per attempt and covers the whole call, so two attempts plus the backoff can take
        // about 30.3 s.
        internal const val REQUEST_TIMEOUT_MS = 15_000L
    }

    // The lenient adapters are consulted before the reflective Kotlin factory, which addLast keeps
    // as the fallback.
    private val moshi: Moshi by lazy {
        Moshi.Builder()
            .add(LenientDoubleAdapter)
            .add(LenientOfferTypeAdapter)
            .addLast(KotlinJsonAdapterFactory())
            .build()
    }

    // Lazy, so the interceptor fields declared further down are already set by the time this first
    // runs.
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .callTimeout(RetryPolicy.REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .addInterceptor(headerInterceptor)
            .addInterceptor(stateHeaderOriginInterceptor)
            .addNetworkInterceptor(stateHeaderOriginInterceptor)
            .build()
    }

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(apiOrigin)
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }

    private val adApi: AdApi by lazy { retrofit.create(AdApi::class.java) }
    private val eventsApi: EventsApi by lazy { retrofit.create(EventsApi::class.java) }

    private val headerInterceptor = Interceptor { chain ->
        val request = chain.request().newBuilder()
            .header("User-Agent", userAgent)
            .build()
        chain.proceed(request)
    }

    // Strips the state header from requests that leave the API origin (e.g. redirects).
    private val stateHeaderOriginInterceptor = Interceptor { chain ->
        val request = chain.request()
        val url = request.url
        val sameOrigin = url.scheme == apiOrigin.scheme &&
            url.host == apiOrigin.host &&
            url.port == apiOrigin.port
        val cleaned = if (sameOrigin) request else request.newBuilder().removeHeader("X-Elo-State").build()
        chain.proceed(cleaned)
    }

    open suspend fun requestAd(request: AdRequest, stateHeader: String? = null): AdResponse {
        // Incremented before the try, so the first failure sees 1 < 2 and retries, and the second
        // sees 2 and throws.
        var attempt = 0
        while (true) {
            attempt++
            try {
                val response = executeAdRequest(stateHeader, request)
                if (!response.isSuccessful) {
                    Log.e("EloClient", "Ad request failed: ${response.code()}")
                    // This is the HTTP reason phrase, not the body; a blank phrase, as HTTP/2
                    // always sends, becomes null.
                    val bodyMsg = response.message().takeIf { it.isNotBlank() }
                    throw EloError.ServerError(response.code(), bodyMsg)
                }
                // A successful response with no body, such as 204, still fails, as a decoding
                // error.
                return response.body() ?: throw EloError.DecodingError("Empty ad response body")
            } catch (e: JsonDataException) {
                throw EloError.DecodingError(e.message ?: "Malformed ad response")
            } catch (e: JsonEncodingException) {
                throw EloError.DecodingError(e.message ?: "Malformed ad response")
            } catch (e: IOException) {
                if (attempt < RetryPolicy.MAX_ATTEMPTS && e.isTransient()) {
                    Log.w("EloClient", "Ad request attempt $attempt failed (${e.message}); retrying")
                    backoff(RetryPolicy.BACKOFF_MS)
                    continue
                }
                Log.e("EloClient", "Ad request error: ${e.message}")
                throw EloError.NetworkError(e)
            }
        }
    }

    // Open so a subclass can return a canned Response without touching the network.
    protected open suspend fun executeAdRequest(
        stateHeader: String?,
        request: AdRequest,
    ): Response<AdResponse> = adApi.requestAd(stateHeader, request)

    // Looks only at the exception and its direct cause; a SocketTimeoutException counts as
    // transient, an SSL handshake failure does not.
    private fun IOException.isTransient(): Boolean = sequenceOf(
        this,
        this.cause,
    ).any {
        it is InterruptedIOException ||
            it is SocketException ||
            it is UnknownHostException ||
            it is EOFException
    }

    open suspend fun pingUrl(url: String, stateHeader: String? = null) {
        // No retry or catch here, so IOExceptions and decoding errors reach the caller unwrapped.
        val response = eventsApi.ping(url, stateHeader)
        if (!response.isSuccessful) {
            Log.w("EloClient", "Ping failed for $url: HTTP ${response.code()}")
            throw EloError.ServerError(response.code(), "Tracking ping rejected")
        }
    }

    open suspend fun postSdkEvent(body: SdkEventRequest, stateHeader: String? = null) {
        val response = eventsApi.postSdkEvent(stateHeader, body)
        if (!response.isSuccessful) {
            Log.w("EloClient", "SDK event ${body.type} rejected: HTTP ${response.code()}")
            throw EloError.ServerError(response.code(), "SDK event rejected")
        }
    }

    /** Shut down the OkHttp dispatcher and evict pooled connections. */
    fun close() {
        // Touching okHttpClient here builds the lazy client if no request has run yet.
        okHttpClient.dispatcher.executorService.shutdown()
        okHttpClient.connectionPool.evictAll()
    }
}
