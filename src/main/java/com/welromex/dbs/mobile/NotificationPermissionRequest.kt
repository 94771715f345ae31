/*
 * Requests the notification-posting permission through the supplied launcher, but only on Android
 * 13 and later.
 */
package com.welromex.dbs.mobile

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher

internal class NotificationPermissionRequest(
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    operator fun invoke() {
        // Below API 33 this runtime permission doesn't exist, so nothing is launched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
