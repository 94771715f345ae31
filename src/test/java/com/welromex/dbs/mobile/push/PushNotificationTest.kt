/*
 * Checks that a notification message reaching WelromexMessagingService while the app process is
 * only cached ends up posted on the app's orders channel with the app's notification icon. The
 * test makes ActivityManager report the process as cached, builds the RECEIVE intent that the FCM
 * library parses and hands it to the service, then reads the single posted notification.
 */
package com.welromex.dbs.mobile.push

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.NotificationManager
import android.content.Intent
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import com.welromex.dbs.mobile.R
import com.welromex.dbs.mobile.StandInRule
import com.welromex.dbs.mobile.WelromexApplication
import com.welromex.dbs.mobile.data.push.WelromexMessagingService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A notification message that reaches the app's messaging service while no activity is showing. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    @get:Rule val standIn = StandInRule()

    @Test
    fun aBackgroundNotificationIsPostedOnTheOrdersChannelWithTheAppIcon() {
        val app = ApplicationProvider.getApplicationContext<WelromexApplication>()
        // IMPORTANCE_CACHED marks the process as not in the foreground, the state in which the FCM
        // library shows notification messages rather than passing them to onMessageReceived.
        val background = RunningAppProcessInfo(app.packageName, Process.myPid(), arrayOf(app.packageName))
            .apply { importance = RunningAppProcessInfo.IMPORTANCE_CACHED }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(background))
        // As the FCM library hands on a notification message that names no channel or icon.
        Robolectric.setupService(WelromexMessagingService::class.java).handleIntent(
            Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "msg-1")
                .putExtra("gcm.n.e", "1")
                .putExtra("gcm.n.title", "New order")
                .putExtra("gcm.n.body", "#104 Zoya Ali"),
        )
        // single() fails if nothing, or more than one notification, was posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The channel id comes from the app's string resource, since the message names none.
        assertEquals(app.getString(R.string.native_push_channel_id), posted.channelId)
        // The small icon is the app's ic_notification drawable, since the message names none.
        assertEquals(R.drawable.ic_notification, posted.smallIcon.resId)
    }
}
