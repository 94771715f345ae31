/*
 * The app's single activity. It gets every dependency from the application's container, turns a
 * notification tap into a pending deep link, and builds the Compose UI. Once auth resolves, a
 * signed-in user passes a fixed sequence of screens: device registration, the
 * background-reliability prompt, board choice, and finally the signed-in shell. The optional and
 * mandatory update surfaces are drawn above all of that in the same root Box, and they read update
 * state that is separate from the gating flags.
 */
package com.welromex.dbs.mobile

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.saveable.rememberSaveable
import com.welromex.dbs.mobile.data.repo.AuthState
import com.welromex.dbs.mobile.di.AppContainer
import com.welromex.dbs.mobile.ui.common.PollWhileVisible
import com.welromex.dbs.mobile.ui.device.BackgroundReliabilityScreen
import com.welromex.dbs.mobile.ui.device.DeviceRegistrationScreen
import com.welromex.dbs.mobile.ui.login.LoginScreen
import com.welromex.dbs.mobile.ui.shell.BoardDisabledScreen
import com.welromex.dbs.mobile.ui.shell.ChooseScreenScreen
import com.welromex.dbs.mobile.ui.shell.Destination
import com.welromex.dbs.mobile.ui.shell.SignedInShell
import com.welromex.dbs.mobile.ui.shell.destinationForPushType
import com.welromex.dbs.mobile.ui.theme.ConsoleColors
import com.welromex.dbs.mobile.ui.theme.WelromexTheme
import com.welromex.dbs.mobile.ui.update.MandatoryUpdateOverlay
import com.welromex.dbs.mobile.ui.update.UpdateBanner
import com.welromex.dbs.mobile.ui.update.UpdateViewModel
import kotlinx.coroutines.launch

/**
 * Both onCreate and onNewIntent send the incoming Intent to handleNotificationIntent, so a tap on
 * a cold start and a tap on a live activity publish the same kind of pending deep link.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to run before super.onCreate. The handle it returns is used
        // later to hold the splash screen on screen.
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The cast fails with ClassCastException if the running Application is not a
        // WelromexApplication.
        val container = (application as WelromexApplication).container
        // Reading the intent here covers a cold start from a notification tap, before any UI is
        // set. A recreated activity (savedInstanceState set) has handled its intent already.
        if (savedInstanceState == null) handleNotificationIntent(container, intent)
        // Keep the splash screen up until the auth state resolves.
        splash.setKeepOnScreenCondition {
            // The splash library checks this lambda outside composition, so it reads the
            // StateFlow's value directly. When auth leaves Unknown, the splash goes away and the
            // when below takes over.
            container.authRepository.state.value is AuthState.Unknown
        }
        setContent {
            // Apply the user's display-scale preference at the theme layer.
            val scale = container.displayPreferences.scale.collectAsState().value
            // Every change to the display-scale flow recomposes the whole themed tree.
            WelromexTheme(scale = scale) {
                // The Box stacks its children in order, so the update banner and the mandatory
                // overlay declared after the Surface are drawn on top of the app content.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        val auth by container.authRepository.state.collectAsState()
                        // Flips to true once the device registration gate completes.
                        var deviceChecked by rememberSaveable { mutableStateOf(container.tokenStore.isDeviceRegistered) }
                        // Whether the background-reliability prompt has been seen;
                        // seeded from the token store.
                        var reliabilityPromptSeen by rememberSaveable {
                            // The token-store value is read only when this state is first created.
                            // After that, rememberSaveable keeps its own copy, so the flag changes
                            // only through the onContinue callback.
                            mutableStateOf(container.tokenStore.hasSeenBackgroundReliabilityPrompt)
                        }
                        // Board choice: `chosen` stays false until the user picks
                        // a board. `chosenDestination` holds this session's pick
                        // and is the shell entry point; the persisted `board` is
                        // the fallback when no pick was made this session.
                        val chosenFlag by container.boardPreference.chosen
                            .collectAsState()
                        // The persisted board is also the fallback entry point for the shell when
                        // no pick has been made this session, for example after a restart with
                        // chosen already true.
                        val board by container.boardPreference.board
                            .collectAsState()
                        // A null value means the user has not picked a board in this session.
                        var chosenDestination by rememberSaveable {
                            mutableStateOf<Destination?>(null)
                        }
                        // Set when the shell reports the board as disabled; shows
                        // the "board is disabled" takeover. Survives rotation via
                        // rememberSaveable.
                        var setupBoardsRequested by rememberSaveable { mutableStateOf(false) }
                        // Unknown shows the in-app spinner, SignedOut shows login, and SignedIn
                        // runs the gate chain. Signing out recomposes straight back to LoginScreen
                        // from any gate.
                        when (auth) {
                            is AuthState.Unknown -> LoadingSplash()
                            is AuthState.SignedOut -> LoginScreen(container.authRepository)
                            is AuthState.SignedIn -> {
                                // The launcher is registered unconditionally while the SignedIn
                                // branch is composed, as the Activity Result API requires. The
                                // empty callback means a denial does not block any later screen.
                                val requestNotifPermission =
                                    rememberLauncherForActivityResult(
                                        ActivityResultContracts.RequestPermission(),
                                    ) { /* result ignored */ }
                                // Keyed on Unit, so the request runs once each time the SignedIn
                                // branch enters composition, which includes after a sign-out and
                                // sign-in again. It runs before the device gate is passed.
                                LaunchedEffect(Unit) {
                                    // Ask for the notification permission on signed-in start.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        // POST_NOTIFICATIONS is a runtime permission only on API
                                        // 33 and higher. On older versions nothing is requested.
                                        requestNotifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                                    }
                                }
                                // The gates are checked in order. Registration must finish before
                                // the reliability prompt shows, and both must be done before board
                                // choice or the shell.
                                if (!deviceChecked) {
                                    DeviceRegistrationScreen(
                                        tokenStore = container.tokenStore,
                                        authenticatedDeviceApi = container.authenticatedDeviceApi,
                                        onRegistrationComplete = { deviceChecked = true },
                                    )
                                } else if (!reliabilityPromptSeen) {
                                    BackgroundReliabilityScreen(
                                        tokenStore = container.tokenStore,
                                        onContinue = { reliabilityPromptSeen = true },
                                    )
                                } else {
                                    // Realtime-liveness probes run while the activity is
                                    // visible, across every branch below.
                                    val repo = container.restaurantSessionRepository
                                    // It sits outside the inner when, so it stays in composition
                                    // while the UI switches between board choice, the disabled
                                    // takeover, and the shell.
                                    PollWhileVisible(
                                        AddConsumerAction(repo)::invoke,
                                        RemoveConsumerAction(repo)::invoke,
                                    )
                                    // An unchosen board wins over everything else, so
                                    // setupBoardsRequested only matters once chosenFlag is true.
                                    // In onSelect, chosenDestination is set at once, so the shell
                                    // opens on the pick as soon as markChosen makes chosenFlag
                                    // true.
                                    when {
                                        // First-time board choice landing.
                                        !chosenFlag -> ChooseScreenScreen(
                                            restaurantSessionRepository = repo,
                                            onSelect = { initial, board ->
                                                container.boardPreference.setBoard(board)
                                                container.appScope.launch { container.boardPreference.markChosen() }
                                                chosenDestination = initial
                                            },
                                        )
                                        // Both callbacks clear the takeover. The first returns to
                                        // the shell with the current board.
                                        setupBoardsRequested ->
                                            BoardDisabledScreen(
                                                board,
                                                repo,
                                                { setupBoardsRequested = false },
                                                {
                                                    setupBoardsRequested = false
                                                    // The reset runs in appScope so it is not cancelled
                                                    // when this branch leaves composition. Once chosen
                                                    // turns false, the outer when shows
                                                    // ChooseScreenScreen again.
                                                    container.appScope.launch { container.boardPreference.resetChosen() }
                                                },
                                            )
                                        else -> {
                                            // Enter the shell on this session's chosen
                                            // destination, or the persisted board.
                                            val entry = chosenDestination ?: board
                                            // initialDestination is evaluated on each
                                            // recomposition from chosenDestination or the
                                            // persisted board. onBoardDisabled flips the flag that
                                            // swaps the shell for the takeover above.
                                            SignedInShell(
                                                ordersRepository = container.ordersRepository,
                                                authRepository = container.authRepository,
                                                settingsRepository = container.settingsRepository,
                                                statsRepository = container.statsRepository,
                                                displayPreferences = container.displayPreferences,
                                                alertSound = container.alertSound,
                                                announcementService = container.announcementService,
                                                announcementPreferences = container.announcementPreferences,
                                                boardPreference = container.boardPreference,
                                                restaurantSessionRepository = repo,
                                                updateManager = container.updateManager,
                                                initialDestination = entry,
                                                onBoardDisabled = { setupBoardsRequested = true },
                                                // deep links — drained one-shot by the shell.
                                                pendingDeepLink = container.pendingDeepLink,
                                                onDeepLinkConsumed = container::consumePendingDeepLink,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Update manager surfaces, drawn over the app content.
                    val viewModel: UpdateViewModel =
                        viewModel(factory = UpdateViewModel.factory(container.updateManager))
                    // The State object itself is kept alongside the delegated value, so the
                    // install task gets the live holder instead of the snapshot taken when its
                    // effect started.
                    val stateHolder = viewModel.uiState.collectAsState()
                    val state by stateHolder
                    val context = LocalContext.current
                    // The banner appears only while an optional release is offered, and it is
                    // pinned to the top centre of the root Box.
                    state.optionalRelease?.let { release ->
                        UpdateBanner(
                            release = release,
                            uiState = state,
                            onDownload = { viewModel.startDownload(release) },
                            onDismiss = DismissOptionalAction(viewModel)::invoke,
                            modifier = Modifier.align(Alignment.TopCenter),
                        )
                        // Once the optional download lands, hand it to the installer.
                        LaunchedEffect(release, state.downloadedFile) {
                            // The effect restarts when downloadedFile changes. While the file is
                            // null it returns immediately, so installation begins only after a
                            // download has produced a file.
                            if (state.downloadedFile == null) return@LaunchedEffect
                            InstallDownloadedUpdateTask(release, viewModel, context, stateHolder)()
                        }
                    }
                    // Declared after the banner, so if both releases are set the overlay is drawn
                    // above the banner.
                    state.mandatoryRelease?.let { release ->
                        LaunchedEffect(release) {
                            // Keyed on the release, so the download starts once per mandatory
                            // release rather than on every recomposition. Later attempts go
                            // through onRetry.
                            StartMandatoryDownloadTask(viewModel, release)()
                        }
                        MandatoryUpdateOverlay(
                            release = release,
                            uiState = state,
                            onRetry = { viewModel.startDownload(release) },
                            onInstall = { viewModel.install(context) },
                        )
                    }
                }
            }
        }
    }

    /**
     * Handles a notification tap delivered while the activity is already alive.
     * The cold-start read lives in [onCreate].
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new tap rather than the Intent that first launched
        // the activity.
        setIntent(intent)
        // This path has no savedInstanceState check, because each onNewIntent call carries a new
        // Intent.
        handleNotificationIntent((application as WelromexApplication).container, intent)
    }

    /**
     * Map the tap Intent's data extras to a [Destination]
     * and publish it on the container's pending-deep-link signal. Best-effort: a null / unknown type
     * leaves the signal untouched. Shared by both the cold-start path ([onCreate]) and the
     * [onNewIntent] path.
     */
    private fun handleNotificationIntent(
        container: AppContainer,
        intent: Intent,
    ) {
        // An Intent with no extras produces no deep link.
        val data = intent.extras ?: return
        // Only extras that read back as strings are kept. A non-string value yields null and is
        // dropped by mapNotNull, and runCatching drops any key whose read throws. For example,
        // extras of type as a String and count as an Int give a map containing only type.
        val extras: Map<String, String> = data.keySet()
            .mapNotNull { key -> runCatching { data.getString(key) }.getOrNull()?.let { key to it } }
            .toMap()
        // The type value selects the mapping, and the full string map is passed along so the
        // mapper can read other keys. A missing type is passed as null.
        val destination = destinationForPushType(extras["type"], extras)
        // A null destination leaves the pending signal alone. A non-null one replaces any link
        // still waiting to be consumed.
        if (destination != null) container.setPendingDeepLink(destination)
    }
}

@Composable
internal fun LoadingSplash() {
    Box(modifier = Modifier.fillMaxSize().background(ConsoleColors.background), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The heading and status texts are fixed literals, not string resources, so they are
            // not localised.
            Text("VentaDot", color = ConsoleColors.primary, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineMedium)
            CircularProgressIndicator(modifier = Modifier.size(36.dp), color = ConsoleColors.primary)
            Text("Starting up…", color = ConsoleColors.mutedForeground, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
