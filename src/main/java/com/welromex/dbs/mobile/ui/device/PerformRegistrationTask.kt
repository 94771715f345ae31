/*
 * Runs one registration attempt and drives Compose state around a session call; on success it
 * saves the registered flag, shows success, then runs the completion callback.
 */
package com.welromex.dbs.mobile.ui.device

import androidx.compose.runtime.MutableState
import com.welromex.dbs.mobile.data.TokenStore
import com.welromex.dbs.mobile.data.network.DeviceApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class PerformRegistrationTask(
    private val isRegistering: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val api: DeviceApi,
    private val store: TokenStore,
    private val onRegistrationComplete: () -> Unit,
    private val isSuccess: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        isRegistering.value = true
        // Clears any message left by an earlier failed attempt.
        errorMessage.value = null

        runCatching {
            api.session().also {
                // Runs only if session() returns normally; an exception from either call goes to
                // onFailure.
                store.setDeviceRegistered(true)
            }
        }.onSuccess {
            isRegistering.value = false
            isSuccess.value = true
            // Keeps success visible for 600 ms before the callback.
            delay(600)
            onRegistrationComplete()
        }.onFailure { ex ->
            isRegistering.value = false
            errorMessage.value = ex.message ?: "Device registration check failed. Please retry."
        }
    }
}
