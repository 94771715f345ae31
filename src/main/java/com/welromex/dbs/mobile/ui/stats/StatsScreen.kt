package com.welromex.dbs.mobile.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welromex.dbs.mobile.data.repo.DashboardStats
import com.welromex.dbs.mobile.data.repo.StatsPeriod
import com.welromex.dbs.mobile.data.repo.StatsRepository
import com.welromex.dbs.mobile.ui.theme.ConsoleColors

/**
 * Dashboard figures for the restaurant: a period choice, a grid of tiles and the revenue trend.
 * Errors go to [onError] and stay on screen with a Retry until the next load.
 */
@Composable
fun StatsScreen(repository: StatsRepository, onError: (String) -> Unit) {
    val viewModel: StatsViewModel = viewModel(factory = StatsViewModel.factory(repository))
    val state by viewModel.uiState.collectAsState()

    // Each new message is reported once; Retry clears it.
    LaunchedEffect(state.error) { state.error?.let(onError) }

    Column(
        Modifier.fillMaxSize().background(ConsoleColors.background).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatsPeriod.entries.forEach { period ->
                FilterChip(
                    selected = state.period == period,
                    onClick = { viewModel.selectPeriod(period) },
                    label = { Text(period.label) },
                )
            }
        }
        // Earlier figures stay below the bar while a new period loads.
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let { message ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message, Modifier.weight(1f), color = ConsoleColors.destructive)
                Button(
                    onClick = {
                        viewModel.retry()
                        viewModel.dismissError()
                    },
                ) { StatsScreenSingletons.retryLabel(this, currentComposer, 0) }
            }
        }
        state.stats?.let { StatsContent(it, state.period) }
    }
}

/** Tiles of (title, value) pairs, then the full-width "Trend" label and one row per trend point. */
@Composable
private fun StatsContent(stats: DashboardStats, period: StatsPeriod) {
    val tiles = listOf(
        "Today's orders" to stats.todayOrderCount.toString(),
        "Today's revenue" to money(stats.todayRevenue),
        "Average order" to money(stats.averageOrder),
        "Live orders" to stats.liveCount.toString(),
        "${period.label} revenue" to money(stats.periodRevenue),
        "Menu items" to stats.menuItemCount.toString(),
        "Tables" to stats.tableCount.toString(),
    )
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 160.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The tile items, in the compiled form of items(tiles, key, span) { (title, value) -> StatTile }.
        // The compiled lambdas are invoked, never cast to a composable type: Kotlin's cast checks a
        // function's arity, and a ComposableLambda always reports 2, so such a cast throws.
        val tile = composableLambdaInstance(
            -1117249557,
            true,
            StatTileItemContent(tiles),
        )
        items(
            count = tiles.size,
            key = KeyAtIndex({ it.first }, tiles),
            span = SpanAtIndex({ _, _ -> GridItemSpan(1) }, tiles),
            contentType = ContentTypeAtIndex(
                NoContentType,
                tiles,
            ),
        ) { index -> tile(this, index, currentComposer, 0) }
        item(span = { GridItemSpan(maxLineSpan) }) {
            StatsScreenSingletons.trendLabel(this, currentComposer, 0)
        }
        items(stats.trend, span = { GridItemSpan(maxLineSpan) }) { point ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(point.label, Modifier.weight(1f), color = ConsoleColors.foreground)
                Text("${point.orders} orders", color = ConsoleColors.mutedForeground)
                Text(money(point.revenue), fontWeight = FontWeight.SemiBold, color = ConsoleColors.foreground)
            }
        }
    }
}

/** One figure on a card; [accent] fills it with the primary colour. */
@Composable
internal fun StatTile(title: String, value: String, accent: Boolean) {
    Card(
        colors = CardDefaults.cardColors(
            containerColor = if (accent) ConsoleColors.primary else ConsoleColors.card,
            contentColor = if (accent) ConsoleColors.onPrimary else ConsoleColors.foreground,
        ),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.labelMedium)
            Text(value, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
    }
}

private fun money(amount: Int): String = "₹$amount"
