package com.welromex.dbs.mobile.data.network

import com.welromex.dbs.mobile.BuildConfig
import com.welromex.dbs.mobile.data.TokenStore
import com.welromex.dbs.mobile.data.update.AppUpdateApi
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds an OkHttp + Retrofit stack for the mobile client.
 *
 *  - [plainDeviceApi]  — device endpoints without authentication.
 *  - [authenticatedDeviceApi] — device endpoints that require a bearer token.
 *    Carries [AuthInterceptor] + [TokenAuthenticator].
 *  - [restaurantApi]   — restaurant endpoints. Same auth chain as above.
 */
class ApiClientFactory(private val tokenStore: TokenStore) {

    private val json = Json {
        ignoreUnknownKeys = true        // forward-compat with new server fields
    }

    private val contentType = "application/json".toMediaType()

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // NONE logs nothing. On the authenticated client, logging sees requests after
        // AuthInterceptor has run.
        level = HttpLoggingInterceptor.Level.NONE
    }

    private val plainClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Interceptor order matters: AuthInterceptor runs before logging. TokenAuthenticator is
     * consulted only on 401 responses.
     */
    private val authenticatedClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(AuthInterceptor(tokenStore))
        .addInterceptor(loggingInterceptor)
        .authenticator(TokenAuthenticator(tokenStore, API_BASE_URL))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Long-lived WebSocket connections need a zero readTimeout so idle sockets
     * don't trigger client-side SocketTimeoutExceptions.
     * Reuses the same auth stack so the bearer header still rides the upgrade.
     */
    private val webSocketOkHttpClient: OkHttpClient = authenticatedClient.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Each call builds a separate Retrofit, but APIs built on the same client share its connection
     * pool.
     */
    private fun retrofit(client: OkHttpClient): Retrofit {
        return Retrofit.Builder()
            .baseUrl(API_BASE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory(contentType))
            .build()
    }

    /**
     * Both device APIs share one interface; only the client decides whether auth is applied.
     */
    val plainDeviceApi: DeviceApi = retrofit(plainClient).create(DeviceApi::class.java)
    val authenticatedDeviceApi: DeviceApi = retrofit(authenticatedClient).create(DeviceApi::class.java)
    val restaurantApi: RestaurantApi = retrofit(authenticatedClient).create(RestaurantApi::class.java)
    val announceApi: AnnounceApi = retrofit(plainClient).create(AnnounceApi::class.java)
    val appUpdateApi: AppUpdateApi = retrofit(plainClient).create(AppUpdateApi::class.java)

    /** Plain bearer-less OkHttp client (no auth). */
    val plainHttpClient: OkHttpClient get() = plainClient

    /** Long-read WebSocket client. */
    val webSocketClient: OkHttpClient get() = webSocketOkHttpClient

    /** Base API URL — exposed so callers can build a WebSocket URL from the same host. */
    val apiBaseUrl: String get() = API_BASE_URL

    /** WebSocket base URL, derived as https→wss of [apiBaseUrl]. */
    val wsBaseUrl: String get() = API_BASE_URL.replace("https://", "wss://")

    private companion object {
        val API_BASE_URL: String get() = System.getProperty("welromex.apiBaseUrl") ?: BuildConfig.API_BASE_URL
    }
}
