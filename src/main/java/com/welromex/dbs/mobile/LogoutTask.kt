/*
 * Stops the alert sound first, then suspends until the auth repository's logout finishes.
 */
package com.welromex.dbs.mobile

import com.welromex.dbs.mobile.di.AppContainer

internal class LogoutTask(
    private val container: AppContainer,
) {
    suspend operator fun invoke() {
        container.alertSound.stop()
        container.authRepository.logout()
    }
}
