/*
 * Serializable dashboard summary: today's order and revenue figures, live, menu and table counts,
 * trend points, and period revenue.
 */
package com.welromex.dbs.mobile.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DashboardDto(
    val period: String,
    val todayOrderCount: Int,
    val todayRevenue: Int,
    val averageOrder: Int,
    val liveCount: Int,
    val menuItemCount: Int,
    val tableCount: Int,
    val trend: List<TrendPointDto>,
    /** 依所選期間加總的營收 */
    val periodRevenue: Int,
)
