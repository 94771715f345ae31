/*
 * Serializable record of one labelled trend point, with whole-number revenue and order counts.
 */
package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TrendPointDto(val label: String, val revenue: Int, val orders: Int)
