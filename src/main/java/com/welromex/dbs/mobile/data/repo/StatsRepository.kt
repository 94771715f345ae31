package com.welromex.dbs.mobile.data.repo

import com.welromex.dbs.mobile.data.network.RestaurantApi
import kotlin.coroutines.cancellation.CancellationException

class StatsRepository(private val api: RestaurantApi) {
    // runCatching also catches CancellationException; it is rethrown, so a load cancelled by a
    // newer one ends there instead of reporting a failure.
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
    }.onFailure { if (it is CancellationException) throw it }
}
