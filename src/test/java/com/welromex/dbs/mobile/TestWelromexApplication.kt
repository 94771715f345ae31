package com.welromex.dbs.mobile

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp

/**
 * Robolectric creates this in place of WelromexApplication (it looks for "Test" + the manifest's
 * application name). Robolectric does not run the manifest's content providers, so this does first
 * what InitializationProvider (WorkManager, here work-testing's) and FirebaseInitProvider do on a
 * device before Application.onCreate.
 */
class TestWelromexApplication : WelromexApplication() {
    override fun onCreate() {
        // This must run before super.onCreate(), since the app's own start-up may reach
        // WorkManager and Firebase. The synchronous executor runs enqueued work on the calling
        // thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        FirebaseApp.initializeApp(this)
        super.onCreate()
    }
}
