package com.welromex.dbs.mobile.domain

/**
 * Pickup display split: orders still in the kitchen, and orders ready to collect.
 */
data class PickupLanes(val pending: List<Order>, val ready: List<Order>)
