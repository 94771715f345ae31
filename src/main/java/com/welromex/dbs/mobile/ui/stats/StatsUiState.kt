/*
 * Snapshot of the stats view: the chosen period, the loaded stats if any, a loading flag that
 * starts true, and an optional error message.
 */
package com.welromex.dbs.mobile.ui.stats

import com.welromex.dbs.mobile.data.repo.DashboardStats
import com.welromex.dbs.mobile.data.repo.StatsPeriod

data class StatsUiState(
    val period: StatsPeriod = StatsPeriod.DAY,
    val stats: DashboardStats? = null,
    val isLoading: Boolean = true,
    val error: String? = null,
)
