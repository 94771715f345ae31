/*
 * Registers a single named periodic background job that runs UpdateCheckWorker every four hours,
 * and only while the device has a network connection.
 */
package com.welromex.dbs.mobile.data.update

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object UpdateScheduler {
    private const val UNIQUE_WORK_NAME = "app-update-periodic-check"
    private const val REPEAT_INTERVAL_HOURS = 4L

    fun schedulePeriodicChecks(context: Context) {
        val request = PeriodicWorkRequestBuilder<UpdateCheckWorker>(REPEAT_INTERVAL_HOURS, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()

        // KEEP leaves an already enqueued job with this name untouched, so repeated calls neither
        // duplicate the job nor reset its schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }
}
