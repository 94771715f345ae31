/*
 * Hosts the signed-in screens and switches between them with a side rail on non-compact windows or
 * a bottom bar on compact ones. The selected destination is one piece of saveable state. Deep-link
 * requests, board-preference changes and taps on the navigation items all write to it, and the
 * shared screenContent lambda reads it. The collected board and restaurant flags drive two
 * effects: one keeps a shown board screen in step with the configured board, and one reports a
 * disabled board through onBoardDisabled. Screen errors go through one snackbar host that sits
 * over both layouts.
 */
package com.welromex.dbs.mobile.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.welromex.dbs.mobile.data.BoardPreference
import com.welromex.dbs.mobile.data.DisplayPreferences
import com.welromex.dbs.mobile.data.audio.AlertSound
import com.welromex.dbs.mobile.data.audio.AnnouncementPreferences
import com.welromex.dbs.mobile.data.audio.AnnouncementService
import com.welromex.dbs.mobile.data.repo.AuthRepository
import com.welromex.dbs.mobile.data.repo.OrdersRepository
import com.welromex.dbs.mobile.data.repo.RestaurantSessionRepository
import com.welromex.dbs.mobile.data.repo.SettingsRepository
import com.welromex.dbs.mobile.data.repo.StatsRepository
import com.welromex.dbs.mobile.data.update.UpdateManager
import com.welromex.dbs.mobile.ui.adaptive.WindowSizeClass
import com.welromex.dbs.mobile.ui.adaptive.currentWindowSizeClass
import com.welromex.dbs.mobile.ui.kitchen.KitchenScreen
import com.welromex.dbs.mobile.ui.pickup.PickupScreen
import com.welromex.dbs.mobile.ui.settings.SettingsScreen
import com.welromex.dbs.mobile.ui.stats.StatsScreen
import com.welromex.dbs.mobile.ui.theme.ConsoleColors

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The signed-in app: navigation between the board, stats and settings screens. Owns the
 * currently selected [Destination], saved with [rememberSaveable] so it survives
 * configuration changes.
 */
@Composable
fun SignedInShell(
    ordersRepository: OrdersRepository,
    authRepository: AuthRepository,
    settingsRepository: SettingsRepository,
    statsRepository: StatsRepository,
    displayPreferences: DisplayPreferences,
    alertSound: AlertSound,
    announcementService: AnnouncementService,
    announcementPreferences: AnnouncementPreferences,
    boardPreference: BoardPreference,
    restaurantSessionRepository: RestaurantSessionRepository,
    updateManager: UpdateManager,
    initialDestination: Destination,
    onBoardDisabled: () -> Unit,
    // Pending deep-link navigation request, acknowledged via onDeepLinkConsumed.
    pendingDeepLink: StateFlow<Destination?> = MutableStateFlow(null),
    onDeepLinkConsumed: () -> Unit = {},
) {
    // initialDestination is read only when there is no saved value. Later changes to that argument
    // do not move the selection; only the effects and the navigation clicks below do.
    var destination by rememberSaveable { mutableStateOf(initialDestination) }
    // The navigation set is fixed: the configured board plus Stats and Settings,
    // independent of the restaurant flags.
    val board by boardPreference.board.collectAsState()
    // The list is rebuilt on every recomposition, with the board first. Example: board = PICKUP
    // gives [PICKUP, STATS, SETTINGS], so KITCHEN is then reachable neither by a tap nor by a deep
    // link.
    val navDestinations = listOf(board, Destination.STATS, Destination.SETTINGS)
    // Any size class other than COMPACT counts as wide and gets the rail layout.
    val isWideScreen = currentWindowSizeClass() != WindowSizeClass.COMPACT

    // Navigate to a requested deep-link destination if it is one of the navigation
    // destinations, then mark the request consumed.
    LaunchedEffect(pendingDeepLink, board) {
        // The collector runs until the flow or the composition ends, and restarts on a board
        // change so that it checks the current navDestinations. Every emission is acknowledged,
        // including null and destinations outside navDestinations, so a rejected request is
        // cleared rather than retried.
        pendingDeepLink.collect { requested ->
            if (requested != null && requested in navDestinations) {
                // Writing the saveable state recomposes screenContent and moves the selected
                // navigation item.
                destination = requested
            }
            onDeepLinkConsumed()
        }
    }

    // When the configured board changes while a board screen is shown, switch to the new board.
    LaunchedEffect(board) {
        // STATS and SETTINGS are left alone. This effect also runs on first composition, so a
        // saved or initial KITCHEN with board = PICKUP is replaced by PICKUP right away.
        if (destination == Destination.KITCHEN || destination == Destination.PICKUP) {
            destination = board
        }
    }

    // If the configured board is disabled for the current restaurant, report it via onBoardDisabled.
    val sessionFlags by restaurantSessionRepository.flags.collectAsState()
    // The effect re-runs whenever either key changes, so onBoardDisabled can be called again on
    // each change while the board stays disabled.
    LaunchedEffect(board, sessionFlags) {
        // Null flags mean the flags are not known yet, so no check is made until a value arrives.
        val flags = sessionFlags ?: return@LaunchedEffect
        // Boards other than KITCHEN and PICKUP have no flag and are treated as accessible.
        val accessible = when (board) {
            Destination.KITCHEN -> flags.kitchenEnabled
            Destination.PICKUP -> flags.pickupEnabled
            else -> true
        }
        if (!accessible) onBoardDisabled()
    }

    // Errors reported by the screens are shown in a snackbar.
    val snackbarHost = remember { SnackbarHostState() }
    // This scope is tied to this composition, so snackbars still pending are cancelled when the
    // shell leaves it.
    val scope = rememberCoroutineScope()
    // Each error starts its own coroutine, because showSnackbar suspends until the message is
    // dismissed. SnackbarHostState shows concurrent messages one after another.
    val showError: (String) -> Unit = { message ->
        scope.launch { snackbarHost.showSnackbar(message) }
    }

    // The rail and bar items use the same palette, so the selection looks alike in both layouts.
    val railColors = NavigationRailItemDefaults.colors(
        selectedIconColor = ConsoleColors.onPrimary,
        selectedTextColor = ConsoleColors.primary,
        indicatorColor = ConsoleColors.primary,
        unselectedIconColor = ConsoleColors.mutedForeground,
        unselectedTextColor = ConsoleColors.mutedForeground,
    )
    val barColors = NavigationBarItemDefaults.colors(
        selectedIconColor = ConsoleColors.onPrimary,
        selectedTextColor = ConsoleColors.primary,
        indicatorColor = ConsoleColors.primary,
        unselectedIconColor = ConsoleColors.mutedForeground,
        unselectedTextColor = ConsoleColors.mutedForeground,
    )

    // One lambda serves both layouts, so the shown screen and its state inputs do not depend on
    // the window width.
    val screenContent: @Composable () -> Unit = {
        when (destination) {
            // Only the pickup board receives the announcement service and its preferences.
            Destination.PICKUP -> PickupScreen(
                ordersRepository = ordersRepository,
                authRepository = authRepository,
                settingsRepository = settingsRepository,
                announcementService = announcementService,
                announcementPreferences = announcementPreferences,
                onError = showError,
            )
            // Only the kitchen board receives the alert sound.
            Destination.KITCHEN -> KitchenScreen(
                ordersRepository = ordersRepository,
                authRepository = authRepository,
                onError = showError,
                alertSound = alertSound,
            )
            // Stats needs only its repository and the shared error callback.
            Destination.STATS -> StatsScreen(
                repository = statsRepository,
                onError = showError,
            )
            // Settings receives boardPreference, whose board flow this shell collects, so a board
            // change seen there reaches the navigation list and the board-switch effect above.
            Destination.SETTINGS -> SettingsScreen(
                authRepository = authRepository,
                settingsRepository = settingsRepository,
                displayPreferences = displayPreferences,
                ordersRepository = ordersRepository,
                announcementPreferences = announcementPreferences,
                alertSound = alertSound,
                announcementService = announcementService,
                boardPreference = boardPreference,
                restaurantSessionRepository = restaurantSessionRepository,
                updateManager = updateManager,
                onError = showError,
            )
        }
    }

    // The outer Box lets the SnackbarHost overlay either layout. In compact mode the snackbar is
    // drawn over the bottom bar because it sits outside the Scaffold.
    Box(Modifier.fillMaxSize()) {
        // Side NavigationRail on wider screens, bottom NavigationBar on compact ones.
        if (isWideScreen) {
            // The rail comes first in the Row, so it is on the left, matching the insets skipped
            // below.
            Row(Modifier.fillMaxSize()) {
                NavigationRail {
                    // An item is highlighted only when it equals destination. If destination is
                    // briefly outside the list, no item is highlighted until the board effect
                    // corrects it.
                    navDestinations.forEach { item ->
                        val selected = destination == item
                        NavigationRailItem(
                            selected = selected,
                            onClick = { destination = item },
                            icon = { Icon(item.icon, contentDescription = null) },
                            label = { Text(stringResource(item.labelRes)) },
                            colors = railColors,
                        )
                    }
                }
                // weight(1f) gives the screen all the width the rail does not take.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxSize()
                        // System-bar insets on top, bottom and right only; the rail is on the left.
                        .windowInsetsPadding(
                            WindowInsets.systemBars.only(
                                WindowInsetsSides.Top + WindowInsetsSides.Bottom + WindowInsetsSides.Right,
                            ),
                        ),
                ) {
                    // Same screen lambda as in the compact branch.
                    screenContent()
                }
            }
        } else {
            // The Scaffold's innerPadding keeps the screen clear of the bottom bar.
            Scaffold(
                bottomBar = {
                    NavigationBar {
                        // Same items and click handling as the rail, only with bar colors.
                        navDestinations.forEach { item ->
                            val selected = destination == item
                            NavigationBarItem(
                                selected = selected,
                                onClick = { destination = item },
                                icon = { Icon(item.icon, contentDescription = null) },
                                label = { Text(stringResource(item.labelRes)) },
                                colors = barColors,
                            )
                        }
                    }
                },
            ) { innerPadding ->
                Box(Modifier.padding(innerPadding).fillMaxSize()) {
                    // The padding Box fills what the bar leaves free.
                    screenContent()
                }
            }
        }
        // Placed last in the Box, so it is drawn above the screen content.
        SnackbarHost(
            hostState = snackbarHost,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}
