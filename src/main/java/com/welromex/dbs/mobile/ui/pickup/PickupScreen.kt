package com.welromex.dbs.mobile.ui.pickup

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welromex.dbs.mobile.data.audio.AnnouncementPreferences
import com.welromex.dbs.mobile.data.audio.AnnouncementService
import com.welromex.dbs.mobile.data.repo.AuthRepository
import com.welromex.dbs.mobile.data.repo.AuthState
import com.welromex.dbs.mobile.data.repo.OrdersRepository
import com.welromex.dbs.mobile.data.repo.SettingsRepository
import com.welromex.dbs.mobile.domain.Order
import com.welromex.dbs.mobile.domain.firstName
import com.welromex.dbs.mobile.ui.common.PollWhileVisible
import com.welromex.dbs.mobile.ui.common.RestaurantHeader
import com.welromex.dbs.mobile.ui.theme.ConsoleColors

/**
 * Pickup board: the orders still in the kitchen, then the ready ones as cards customers read
 * from a distance. Owners can mark a ready order picked up, after a confirmation.
 *
 * Every composable lambda here captures something; the capture-less ones live in
 * [PickupScreenSingletons].
 */
@Composable
fun PickupScreen(
    ordersRepository: OrdersRepository,
    authRepository: AuthRepository,
    settingsRepository: SettingsRepository,
    announcementService: AnnouncementService,
    announcementPreferences: AnnouncementPreferences,
    onError: (String) -> Unit,
) {
    // The factory is used only when no PickupViewModel exists yet for this owner. Later calls
    // return the existing one and ignore these arguments.
    val viewModel: PickupViewModel = viewModel(
        factory = PickupViewModel.factory(ordersRepository, settingsRepository, announcementService),
    )
    // Kept as a State object rather than delegated, so ReadyCardItemContent can read it later
    // inside each card.
    val state = viewModel.uiState.collectAsState()
    val authState by authRepository.state.collectAsState()
    val announcements by announcementPreferences.state.collectAsState()
    // String?.equals handles a null role, so being signed out or having no role gives false. Any
    // casing of "owner" counts.
    val isOwner = (authState as? AuthState.SignedIn)?.userRole.equals("owner", ignoreCase = true)
    // The order waiting for the owner's confirmation; null when no dialog is open.
    val pendingMarkPicked = remember { mutableStateOf<Order?>(null) }

    PollWhileVisible(onStart = viewModel::startPolling, onStop = viewModel::stopPolling)

    val actionError = state.value.actionError
    // Keyed on the message, so the effect runs once for each new value. A null value does nothing.
    LaunchedEffect(actionError) {
        actionError?.let {
            onError(it)
            viewModel.dismissError()
        }
    }

    Scaffold(
        topBar = PickupScreenSingletons.topBar,
        containerColor = ConsoleColors.background,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            RestaurantHeader(
                authState = authState,
                connectionState = state.value.connectionState,
                trailingContent = {
                    IconButton(onClick = { announcementPreferences.setMuted(!announcements.muted) }) {
                        Icon(
                            if (announcements.muted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                            contentDescription = if (announcements.muted) "Unmute announcements" else "Mute announcements",
                        )
                    }
                },
            )
            // lanes is read once here and reused for every grid section in this pass.
            val lanes = state.value.lanes
            if (state.value.isLoading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else {
                // Columns are at least 180dp wide. A 600dp grid minus 32dp of padding leaves
                // 568dp, which fits three columns with 12dp gaps.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 180.dp),
                    contentPadding = PaddingValues(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Headers, placeholders and the pending line take the whole row through
                    // maxLineSpan. Only ready cards share rows.
                    item(span = { GridItemSpan(maxLineSpan) }) { LaneTitle("In the kitchen", lanes.pending.size) }
                    if (lanes.pending.isEmpty()) {
                        item(span = { GridItemSpan(maxLineSpan) }, content = PickupScreenSingletons.nothingCooking)
                    } else {
                        // All pending orders go on one line separated by three spaces, for example
                        // "#12 …   #13 …".
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Text(
                                lanes.pending.joinToString("   ") { "#${it.orderNumber} ${firstName(it.customerName)}" },
                                color = ConsoleColors.foreground,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                    }
                    item(span = { GridItemSpan(maxLineSpan) }) { LaneTitle("Ready", lanes.ready.size) }
                    if (lanes.ready.isEmpty()) {
                        item(span = { GridItemSpan(maxLineSpan) }, content = PickupScreenSingletons.nothingReady)
                    } else {
                        // The compiled form of items(ready, key = { it.id }, span = { GridItemSpan(1) }) { ReadyCard(...) }.
                        // The card closure is called directly: its class has no bridge for
                        // Function4's erased invoke, so handing it over as is fails at runtime.
                        val card = ReadyCardItemContent(
                            lanes.ready,
                            isOwner,
                            state,
                            pendingMarkPicked,
                        )
                        // Keys are order ids, so a card keeps its slot and state as orders move.
                        // Two ready orders with the same id would make the grid throw.
                        items(
                            count = lanes.ready.size,
                            key = KeyAtIndex(
                                { (it as Order).id },
                                lanes.ready,
                            ),
                            span = SpanAtIndex(
                                { _, _ -> GridItemSpan(1) },
                                lanes.ready,
                            ),
                            contentType = ContentTypeAtIndex(
                                NoContentType,
                                lanes.ready,
                            ),
                        ) { index -> card(this, index) }
                    }
                }
            }
        }
    }

    // The dialog is drawn while an order is pending. Confirm clears it before markPickedUp, so the
    // dialog closes at once.
    pendingMarkPicked.value?.let { order ->
        AlertDialog(
            onDismissRequest = { pendingMarkPicked.value = null },
            title = { Text("Mark #${order.orderNumber} picked up?") },
            text = { Text("${firstName(order.customerName)} has collected this order.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingMarkPicked.value = null
                        viewModel.markPickedUp(order)
                    },
                    content = PickupScreenSingletons.markPickedUpLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { pendingMarkPicked.value = null },
                    content = PickupScreenSingletons.cancelLabel,
                )
            },
        )
    }
}

/** Lane heading with its count; the count is part of the text, so the lambda always captures. */
@Composable
private fun LaneTitle(title: String, count: Int) {
    // Renders, for example, "Ready · 3".
    Text(
        "$title · $count",
        color = ConsoleColors.foreground,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge,
    )
}

/** A ready order: big number and first name, lit while just ready, with the owner's action. */
@Composable
internal fun ReadyCard(order: Order, isNew: Boolean, showOwnerActions: Boolean, onMarkPicked: (Order) -> Unit) {
    // Just-ready orders get the mint fill and the ready-lane border. Other orders use the plain
    // card colours.
    Card(
        colors = CardDefaults.cardColors(containerColor = if (isNew) ConsoleColors.mint else ConsoleColors.card),
        border = BorderStroke(2.dp, if (isNew) ConsoleColors.laneReady else ConsoleColors.border),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "#${order.orderNumber}",
                color = if (isNew) ConsoleColors.mintForeground else ConsoleColors.foreground,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.displaySmall,
            )
            Text(
                firstName(order.customerName),
                color = if (isNew) ConsoleColors.mintForeground else ConsoleColors.foreground,
                style = MaterialTheme.typography.titleLarge,
            )
            // Non-owners see only the number and the name.
            if (showOwnerActions) {
                OutlinedButton(
                    onClick = { onMarkPicked(order) },
                    content = PickupScreenSingletons.markPickedUpLabel,
                )
            }
        }
    }
}
