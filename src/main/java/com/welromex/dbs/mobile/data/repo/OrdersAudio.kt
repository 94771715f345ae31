package com.welromex.dbs.mobile.data.repo

/**
 * Per-restaurant order-chime config.
 */
data class OrdersAudio(
  val kitchenOrderAudioUrl: String?,
  val restaurantOrderAudioUrl: String?,
  val kitchenOrderRingSeconds: Int,
  val announceLanguages: List<String>,
)
