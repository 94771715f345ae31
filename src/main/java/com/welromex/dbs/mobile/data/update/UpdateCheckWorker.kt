package com.welromex.dbs.mobile.data.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.welromex.dbs.mobile.WelromexApplication

/**
 * Background update checker. It runs an update check through the
 * application's [UpdateManager] and always reports success.
 *
 * The worker itself does NOT trigger the system installer.
 */
class UpdateCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // If the context isn't a WelromexApplication or has no container, the check is skipped
        // but still reported as success, so no retry follows.
        val container = (applicationContext as? WelromexApplication)?.container
            ?: return Result.success()
        // The check result is discarded here.
        container.updateManager.checkForUpdate()
        return Result.success()
    }
}
