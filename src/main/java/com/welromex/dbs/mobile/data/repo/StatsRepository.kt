package com.welromex.dbs.mobile.data.repo

import com.welromex.dbs.mobile.data.network.RestaurantApi

class StatsRepository(private val api: RestaurantApi) {
    suspend fun load(period: StatsPeriod): Result<DashboardStats> = runCatching {
        // The period only picks the trend and periodRevenue range.
        val dto = api.dashboard(period.apiValue)
        // Trend order follows the server response; an empty list stays empty.
        val trend = dto.trend.map { TrendPoint(it.label, it.revenue, it.orders) }
        DashboardStats(
            dto.todayOrderCount,
            dto.todayRevenue,
            dto.averageOrder,
            dto.liveCount,
            dto.menuItemCount,
            dto.tableCount,
            dto.periodRevenue,
            trend,
        )
    }
}
