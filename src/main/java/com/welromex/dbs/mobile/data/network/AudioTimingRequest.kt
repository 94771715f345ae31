/*
 * Serializable body holding the kitchen order ring duration, in seconds.
 */
package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AudioTimingRequest(
    val kitchenOrderRingSeconds: Int,
)
