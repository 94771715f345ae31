/*
 * Defines the app's four destinations, each pairing a string resource label with a Material icon.
 * It also maps a notification's type and data map to the destination it should open on. Any type
 * or cancellation status it doesn't know yields null, and every decision is logged.
 */
package com.welromex.dbs.mobile.ui.shell

import android.util.Log
import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import com.welromex.dbs.mobile.R

enum class Destination(@StringRes val labelRes: Int, val icon: ImageVector) {
    PICKUP(R.string.destination_pickup, Icons.Filled.CheckCircle),
    KITCHEN(R.string.destination_kitchen, Icons.Filled.RestaurantMenu),
    STATS(R.string.destination_stats, Icons.Filled.BarChart),
    SETTINGS(R.string.destination_settings, Icons.Filled.Settings),
}

/** Maps a notification payload to a starting destination. */
fun destinationForPushType(type: String?, data: Map<String, String>): Destination? {
    // A null type falls through to the else branch, so it yields null, the same as any unknown
    // type.
    val out = when (type) {
        "PICKUP_ORDER_CREATED", "PICKUP_ORDER_READY" -> Destination.PICKUP
        "KITCHEN_ORDER_CREATED", "KITCHEN_ORDER_READY" -> Destination.KITCHEN
        // A cancellation routes to the tab where the order vanished from:
        // PREPARING/ACCEPTED -> kitchen, READY -> pickup.
        // Payloads without a known fromStatus return null.
        "ORDER_CANCELLED" -> when (data["fromStatus"]) {
            "PREPARING", "ACCEPTED" -> Destination.KITCHEN
            "READY" -> Destination.PICKUP
            else -> null
        }
        else -> null
    }
    // The log line includes null results, so an unrouted payload shows up in logcat with its
    // fromStatus.
    Log.d("Destination", "[DBS] Notification decision — type=$type fromStatus=${data["fromStatus"]} -> $out")
    return out
}
