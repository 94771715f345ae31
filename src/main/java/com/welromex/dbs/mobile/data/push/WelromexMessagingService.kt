package com.welromex.dbs.mobile.data.push

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.welromex.dbs.mobile.WelromexApplication
import kotlinx.coroutines.launch

private const val TAG = "WelromexMessagingService"

const val NATIVE_PUSH_APP_TYPE = "DBS"

/**
 * [FirebaseMessagingService] for the native Android app.
 *
 * - [onNewToken]: when FCM issues a new token, register it through the auth repository.
 * - [onMessageReceived]: no-op for now — foreground messages are only logged.
 */
class WelromexMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "[FCM] New token issued — registering")
        // Cast holds only when the manifest's application class is WelromexApplication; otherwise
        // this throws ClassCastException.
        val container = (application as WelromexApplication).container
        // Registration runs on the app-wide scope, so it can outlive this service instance and
        // never blocks the FCM callback thread.
        container.appScope.launch {
            container.authRepository.registerPushToken(token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Either key may be absent from the data map, so both values can be null and are logged as
        // "null".
        val event = message.data["type"]
        val orderId = message.data["orderId"]
        Log.d(TAG, "[FCM] Message received (foreground, no-op) — event: $event orderId: $orderId")
    }
}
