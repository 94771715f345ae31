package com.welromex.dbs.mobile.data.repo

/**
 * Precomputed dashboard stats.
 *
 * @property todayOrderCount number of today's orders.
 * @property todayRevenue   today's revenue.
 * @property averageOrder   average order value.
 * @property liveCount      number of live orders.
 * @property menuItemCount  number of menu items.
 * @property tableCount     number of tables.
 * @property periodRevenue  revenue for the selected analytics period.
 * @property trend          revenue trend points inside the selected period.
 */
data class DashboardStats(
  val todayOrderCount: Int,
  val todayRevenue: Int,
  val averageOrder: Int,
  val liveCount: Int,
  val menuItemCount: Int,
  val tableCount: Int,
  val periodRevenue: Int,
  val trend: List<TrendPoint>,
)
