/*
 * Holds the app's sign-in state as a StateFlow built from TokenStore, and runs login, logout and
 * push-token registration against a plain and an authenticated DeviceApi. Construction restores
 * any stored session, starts a push-token registration if that session is signed in, and listens
 * for forced-logout events that switch the state to SignedOut. Login calls the plain API, saves
 * the returned session, then rebuilds the state from storage. Push registration fetches the FCM
 * token and sends it, with the current board, only while a session is stored, and its failures are
 * dropped.
 */
package com.welromex.dbs.mobile.data.repo

import android.os.Build
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.welromex.dbs.mobile.data.BoardPreference
import com.welromex.dbs.mobile.data.SessionEvents
import com.welromex.dbs.mobile.data.TokenStore
import com.welromex.dbs.mobile.data.network.DeviceApi
import com.welromex.dbs.mobile.data.network.DeviceLoginRequest
import com.welromex.dbs.mobile.data.network.NativePushRegisterRequest
import com.welromex.dbs.mobile.data.push.NATIVE_PUSH_APP_TYPE
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class AuthRepository(
    private val tokenStore: TokenStore,
    private val plainDeviceApi: DeviceApi,
    private val authenticatedDeviceApi: DeviceApi,
    private val appScope: CoroutineScope,
    private val boardPreference: BoardPreference,
) {
    /**
     * Starts as Unknown, but init sets SignedIn or SignedOut synchronously, so callers see Unknown
     * only before construction finishes.
     */
    private val _state = MutableStateFlow<AuthState>(AuthState.Unknown)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    init {
        // Must run before the SignedIn check below, because that check reads the state this call
        // sets.
        restoreFromStorage()
        // Register the FCM token again when a stored session was restored.
        if (_state.value is AuthState.SignedIn) {
            appScope.launch { registerCurrentPushToken() }
        }
        // Listen for forced logout.
        appScope.launch {
            SessionEvents.forceLogout.collect {
                // Only the state changes here; unlike logout, TokenStore and the board preference
                // keep their data.
                _state.value = AuthState.SignedOut
            }
        }
    }

    private fun restoreFromStorage() {
        // A missing name, email or role becomes an empty string, while the branch is passed on as
        // it is, possibly null.
        _state.value = if (tokenStore.isSignedIn)
            AuthState.SignedIn(
                restaurantName = tokenStore.restaurantName.orEmpty(),
                restaurantBranch = tokenStore.restaurantBranch,
                userName = tokenStore.userName.orEmpty(),
                userEmail = tokenStore.userEmail.orEmpty(),
                userRole = tokenStore.userRole.orEmpty(),
            )
        else AuthState.SignedOut
    }

    suspend fun login(email: String, password: String, rememberMe: Boolean = true): Result<Unit> {
        // Errors from the request or from saving come back as a failed Result instead of being
        // thrown.
        val result = runCatching {
            val request = DeviceLoginRequest(
                email = email,
                password = password,
                deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                deviceOs = "Android ${Build.VERSION.RELEASE}",
            )
            val response = plainDeviceApi.mobileLogin(request)
            tokenStore.saveSession(
                accessToken = response.accessToken,
                refreshToken = response.refreshToken,
                deviceId = response.deviceId,
                restaurantId = response.session.restaurantId,
                restaurantName = response.restaurant.name,
                restaurantBranch = response.restaurant.branch,
                userEmail = response.session.email,
                userName = response.session.name,
                userRole = response.session.role,
                rememberMe = rememberMe,
            )
            // Rebuilds the state from the values just written, so the emitted SignedIn matches
            // what TokenStore holds.
            restoreFromStorage()
        }
        // Launched in appScope, so login returns without waiting for FCM and is not failed by it.
        if (result.isSuccess) appScope.launch { registerCurrentPushToken() }
        return result
    }

    suspend fun logout() {
        // A failed server logout is ignored, so local data is still cleared when offline or with a
        // rejected token.
        runCatching { authenticatedDeviceApi.logout() }
        tokenStore.clear()
        boardPreference.clear()
        _state.value = AuthState.SignedOut
    }

    suspend fun registerCurrentPushToken() {
        runCatching {
            // Turns the Firebase token Task into a suspend call; its success and failure listeners
            // resume this coroutine.
            val fetchedToken = suspendCancellableCoroutine<String?> { cont ->
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener(
                        TokenSuccessListener(
                            ResumeWithToken(cont)
                        )
                    )
                    .addOnFailureListener(ResumeWithTokenFailure(cont))
            }
            // A null token throws here inside runCatching, so nothing is registered and no error
            // escapes.
            registerPushToken(fetchedToken!!)
        }
    }

    suspend fun registerPushToken(token: String) {
        // Checked again because this method is public and can be called without going through
        // registerCurrentPushToken.
        if (!tokenStore.isSignedIn) return
        // The board name is read at call time, so each registration sends whichever board is
        // selected then.
        val board = boardPreference.board.value.name
        Log.d("AuthRepository", "[FCM] Registering push token \u2014 appType=DBS board=$board")
        runCatching {
            authenticatedDeviceApi.registerNativePush(
                NativePushRegisterRequest(
                    platform = "FCM",
                    appType = NATIVE_PUSH_APP_TYPE,
                    token = token,
                    board = board,
                )
            )
        }
    }
}
