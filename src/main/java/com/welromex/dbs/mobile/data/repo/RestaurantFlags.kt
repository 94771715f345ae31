/*
 * Holds the kitchen and pickup switches read from the restaurant session.
 */
package com.welromex.dbs.mobile.data.repo

data class RestaurantFlags(
    val kitchenEnabled: Boolean,
    val pickupEnabled: Boolean,
)
