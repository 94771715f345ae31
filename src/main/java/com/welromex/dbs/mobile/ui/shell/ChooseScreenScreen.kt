/*
 * Shows a chooser for the board stations, filtered by the restaurant's feature flags. The screen
 * collects the flags from the session repository as Compose state, so the tile list recomposes
 * whenever the flags change. Until the flags are loaded, every board is offered. On compact
 * windows the tiles are stacked in a column, and on any other size class they sit side by side in
 * a row. A placeholder takes their place when no board is enabled. Each tile gets its subtitle and
 * icon colours from copyFor, and a tap reports the chosen destination through onSelect.
 */
package com.welromex.dbs.mobile.ui.shell

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.welromex.dbs.mobile.data.repo.RestaurantFlags
import com.welromex.dbs.mobile.data.repo.RestaurantSessionRepository
import com.welromex.dbs.mobile.ui.adaptive.WindowSizeClass
import com.welromex.dbs.mobile.ui.adaptive.currentWindowSizeClass
import com.welromex.dbs.mobile.ui.common.EmptyLane
import com.welromex.dbs.mobile.ui.theme.ConsoleColors

/**
 * The board stations this chooser offers; [RestaurantSessionRepository.flags] decides which of
 * them are shown.
 */
private val BOARD_DESTINATIONS: List<Destination> = listOf(Destination.KITCHEN, Destination.PICKUP)

/**
 * The else branch returns true for any other destination, but in this file only the entries of
 * BOARD_DESTINATIONS are passed in.
 */
private fun isEnabled(destination: Destination, flags: RestaurantFlags?): Boolean = when (destination) {
    // Enabled when the flags are not loaded yet or the per-feature flag is set.
    Destination.KITCHEN -> flags == null || flags.kitchenEnabled
    Destination.PICKUP -> flags == null || flags.pickupEnabled
    else -> true
}

/**
 * Presentation values for one tile: the subtitle under the label, the icon tint, and the fill of
 * the rounded square behind the icon.
 */
private data class BoardCopy(
    val subtitle: String,
    val tint: Color,
    val tintBg: Color,
)

// Subtitle and icon colours for each board tile.
private fun copyFor(dest: Destination): BoardCopy = when (dest) {
    Destination.KITCHEN -> BoardCopy(
        subtitle = "Run the ticket rail",
        tint = ConsoleColors.mintForeground,
        tintBg = ConsoleColors.mint,
    )
    /**
     * Pickup's icon background is its own clay tint at 14% alpha, so the icon sits on a faint wash
     * of the same colour.
     */
    Destination.PICKUP -> BoardCopy(
        subtitle = "Customer-facing display",
        tint = ConsoleColors.clay,
        tintBg = ConsoleColors.clay.copy(alpha = 0.14f),
    )
    else -> BoardCopy("", ConsoleColors.mintForeground, ConsoleColors.mint)
}

/**
 * Fills the whole window and reports a tile tap through onSelect, which receives a board route and
 * a gating key.
 */
@Composable
fun ChooseScreenScreen(
    restaurantSessionRepository: RestaurantSessionRepository,
    onSelect: (boardRoute: Destination, gatingKey: Destination) -> Unit,
) {
    // Reading the state through the delegate subscribes this composable, so each new flags value
    // triggers recomposition and re-filtering.
    val flags by restaurantSessionRepository.flags.collectAsState()
    // The filter keeps the order of BOARD_DESTINATIONS, so Kitchen always comes before Pickup. For
    // example, kitchenEnabled false and pickupEnabled true gives [PICKUP], one tile filling the
    // whole lane.
    val list = BOARD_DESTINATIONS.filter { isEnabled(it, flags) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ConsoleColors.background)
            // Pad the root for the system bars (status top, nav bottom).
            .windowInsetsPadding(WindowInsets.systemBars),
    ) {
        // Fixed-height header, so the lane below can take the remaining space through weight.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Pick your board",
                color = ConsoleColors.foreground,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Select your station for this shift",
                color = ConsoleColors.mutedForeground,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // COMPACT gets the vertical stack, and every other window size class falls to the row
        // layout.
        when (currentWindowSizeClass()) {
            // weight(1f) makes the lane take all the height left under the header.
            WindowSizeClass.COMPACT -> Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                if (list.isEmpty()) {
                    // The weight stretches the placeholder over the lane instead of leaving it at
                    // its natural height at the top.
                    NoBoardsEnabled(modifier = Modifier.weight(1f))
                } else {
                    // Each tile has weight 1, so the tiles split the lane height equally after the
                    // 16dp gaps. With two tiles, each gets half of the height minus 16dp.
                    list.forEach { d ->
                        BoardTile(
                            destination = d,
                            onClick = { onSelect(d, d) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                        )
                    }
                }
            }
            else -> Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (list.isEmpty()) {
                    // In the row, the weight stretches the placeholder across the lane width.
                    NoBoardsEnabled(modifier = Modifier.weight(1f))
                } else {
                    // Here the weight splits the width equally, and fillMaxHeight stretches every
                    // tile to the full lane height.
                    list.forEach { d ->
                        BoardTile(
                            destination = d,
                            onClick = { onSelect(d, d) },
                            modifier = Modifier
                                .fillMaxHeight()
                                .weight(1f),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shown when none of the board stations is enabled for this restaurant.
 */
@Composable
private fun NoBoardsEnabled(modifier: Modifier = Modifier) {
    EmptyLane(
        title = "No boards enabled",
        subtitle = "Ask an admin to turn Kitchen or Pickup on for this restaurant.",
        modifier = modifier,
    )
}

/**
 * The whole Card is the click target, and its content is centred both ways inside the padded area.
 */
@Composable
private fun BoardTile(
    destination: Destination,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val copy = copyFor(destination)
    Card(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = ConsoleColors.card),
        border = BorderStroke(1.dp, ConsoleColors.border),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // clip comes before background so the tint is drawn inside the rounded 18dp shape.
            // Swapping the two would paint a square corner under the clip.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(copy.tintBg),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no content description because the label text below names the
                // board.
                Icon(
                    imageVector = destination.icon,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = copy.tint,
                )
            }
            Spacer(Modifier.height(16.dp))
            // The label is resolved from the destination's string resource, while the subtitle
            // comes as a literal from copyFor.
            Text(
                stringResource(destination.labelRes),
                color = ConsoleColors.foreground,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                copy.subtitle,
                color = ConsoleColors.mutedForeground,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}
