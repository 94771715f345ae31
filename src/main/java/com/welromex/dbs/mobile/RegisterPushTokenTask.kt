/*
 * Suspends while the auth repository registers the current push token, and returns nothing.
 */
package com.welromex.dbs.mobile

import com.welromex.dbs.mobile.di.AppContainer

internal class RegisterPushTokenTask(
    private val container: AppContainer,
) {
    suspend operator fun invoke() {
        container.authRepository.registerCurrentPushToken()
    }
}
