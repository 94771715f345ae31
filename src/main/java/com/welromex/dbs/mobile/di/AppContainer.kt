/*
 * Builds the app's shared objects once from a context and exposes them as properties, initialized
 * top to bottom. A supervisor scope and token store come first, then an init block that drops an
 * expired session, then preferences and an ApiClientFactory. The factory's APIs, HTTP clients and
 * base URLs feed the audio, auth, WebSocket, repository and update objects, most of which also
 * receive appScope, so their coroutines share one SupervisorJob. The class also holds a pending
 * deep-link destination for a set-then-consume handoff.
 */
package com.welromex.dbs.mobile.di

import android.content.Context

import com.welromex.dbs.mobile.data.BoardPreference
import com.welromex.dbs.mobile.data.DisplayPreferences
import com.welromex.dbs.mobile.data.TokenStore
import com.welromex.dbs.mobile.data.audio.AlertSound
import com.welromex.dbs.mobile.data.audio.AnnounceClipCache
import com.welromex.dbs.mobile.data.audio.AnnouncementPreferences
import com.welromex.dbs.mobile.data.audio.AnnouncementService
import com.welromex.dbs.mobile.data.audio.ClipPlayer
import com.welromex.dbs.mobile.data.audio.TtsEngine
import com.welromex.dbs.mobile.data.network.ApiClientFactory
import com.welromex.dbs.mobile.data.network.DeviceApi
import com.welromex.dbs.mobile.data.repo.AuthRepository
import com.welromex.dbs.mobile.data.repo.OrdersRepository
import com.welromex.dbs.mobile.data.repo.RestaurantSessionRepository
import com.welromex.dbs.mobile.data.repo.SettingsRepository
import com.welromex.dbs.mobile.data.repo.StatsRepository
import com.welromex.dbs.mobile.data.update.UpdateManager
import com.welromex.dbs.mobile.data.ws.WsClient
import com.welromex.dbs.mobile.ui.shell.Destination

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manual dependency container.
 */
class AppContainer(context: Context) {
    // NOTE: properties are declared in DEPENDENCY ORDER so Kotlin's top-down initialization never
    // reads a not-yet-assigned value.
    val appScope = CoroutineScope(SupervisorJob())
    /**
     * Keeps the application context, which lives as long as the process, rather than whatever
     * context was passed in.
     */
    private val appContext = context.applicationContext

    val tokenStore = TokenStore(appContext)

    init {
        // Drop a stored session that has already expired.
        val storedExpiresAt = tokenStore.sessionExpiresAt
        // A stored expiry of 1000 checked at time 1500 clears the session; at exactly 1000 it is
        // kept, and a null expiry never clears it.
        if (tokenStore.isSignedIn && storedExpiresAt != null && System.currentTimeMillis() > storedExpiresAt) {
            tokenStore.clear()
        }
    }

    val displayPreferences = DisplayPreferences(appContext)
    val announcementPreferences = AnnouncementPreferences(appContext)
    val boardPreference = BoardPreference(appContext)

    /**
     * Created after the init block, so the factory receives a token store whose expired session
     * has already been cleared.
     */
    private val apiClients = ApiClientFactory(tokenStore)

    private val ttsEngine = TtsEngine(appContext)
    private val clipPlayer = ClipPlayer(appContext)
    private val clipCache = AnnounceClipCache(File(appContext.cacheDir, "announce-clips"))
    // Must come after ttsEngine/clipPlayer/clipCache/apiClients — it CONSTRUCTS with them.
    val announcementService = AnnouncementService(
        ttsEngine,
        clipPlayer,
        clipCache,
        announcementPreferences,
        apiClients.announceApi,
        apiClients.plainHttpClient,
        apiClients.apiBaseUrl,
        appScope,
    )

    /**
     * Shares the same clipPlayer instance as announcementService.
     */
    val alertSound = AlertSound(clipPlayer, announcementPreferences, appScope)

    val authRepository = AuthRepository(tokenStore, apiClients.plainDeviceApi, apiClients.authenticatedDeviceApi, appScope, boardPreference)
    /**
     * Reads through to the factory on every access instead of storing its own reference.
     */
    val authenticatedDeviceApi: DeviceApi
        get() = apiClients.authenticatedDeviceApi
    /**
     * Must precede ordersRepository, which takes this client in its constructor.
     */
    val wsClient = WsClient(apiClients.authenticatedDeviceApi, apiClients.webSocketClient, apiClients.wsBaseUrl, appScope)
    val ordersRepository = OrdersRepository(apiClients.restaurantApi, wsClient, appScope)
    val settingsRepository = SettingsRepository(apiClients.restaurantApi)
    val statsRepository = StatsRepository(apiClients.restaurantApi)
    val restaurantSessionRepository = RestaurantSessionRepository(apiClients.restaurantApi, appScope)
    val updateManager = UpdateManager(appContext, apiClients.appUpdateApi, apiClients.plainHttpClient)

    /** Stops the alert sound and releases the announcement service. */
    fun releaseAudio() {
        // The alert is stopped before the announcement service is released.
        alertSound.stop()
        announcementService.release()
    }

    // Pending deep link, cleared once consumed.
    private val _pendingDeepLink = MutableStateFlow<Destination?>(null)
    val pendingDeepLink: StateFlow<Destination?> = _pendingDeepLink.asStateFlow()

    /**
     * StateFlow skips a value equal to the current one, so setting the same destination twice
     * emits only once.
     */
    fun setPendingDeepLink(destination: Destination) {
        _pendingDeepLink.value = destination
    }

    /**
     * Resets to null so that collectors do not handle the same link again.
     */
    fun consumePendingDeepLink() {
        _pendingDeepLink.value = null
    }
}
