package com.welromex.dbs.mobile

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.welromex.dbs.mobile.di.AppContainer
import com.welromex.dbs.mobile.data.update.UpdateScheduler
import kotlinx.coroutines.launch

open class WelromexApplication : Application() {
    /**
     * Set only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Built first: the update check launched below runs in its appScope and calls its
        // updateManager.
        container = AppContainer(this)
        createNativePushChannel()
        // Check for a newer release once the process is up. Best-effort; failures are ignored.
        container.appScope.launch {
            try {
                container.updateManager.checkForUpdate()
            } catch (e: Exception) {
                // Ignored: the update check is optional.
            }
        }
        // Schedule the recurring background update checks.
        UpdateScheduler.schedulePeriodicChecks(this)
    }

    /** Notification channel for native push notifications. */
    private fun createNativePushChannel() {
        val channel = NotificationChannel(
            getString(R.string.native_push_channel_id),
            getString(R.string.native_push_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = getString(R.string.native_push_channel_description)
            enableVibration(true)
        }
        // An existing channel with this id keeps its importance and user settings, so repeating
        // this on every start changes nothing the user chose.
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
}
