package com.welromex.dbs.mobile.entry

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welromex.dbs.mobile.MainActivity
import com.welromex.dbs.mobile.StandInRule
import com.welromex.dbs.mobile.WelromexApplication
import com.welromex.dbs.mobile.data.repo.AuthState
import com.welromex.dbs.mobile.di.AppContainer
import com.welromex.dbs.mobile.stubs.StandInBackend
import com.welromex.dbs.mobile.ui.shell.Destination
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The gates MainActivity runs before the shell, driven through the real activity and the stand-in. */
@RunWith(RobolectricTestRunner::class)
// A phone-sized window: Robolectric's default 320x470 px leaves the registration button off-screen.
@Config(qualifiers = "w411dp-h891dp")
class EntryFlowTest {
    /**
     * Order 0 makes this the outer rule, so the base URL is set before the compose rule or any
     * launch creates the Application.
     */
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<WelromexApplication>()

    /**
     * Counts matching semantics nodes without asserting, so a zero count is a valid answer for
     * waitGone and the assertions.
     */
    private fun count(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().size

    /**
     * Throws once 15 s pass without a match.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { count(text, substring) > 0 }

    private fun waitGone(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { count(text, substring) == 0 }

    /**
     * Text and a click action narrow matches to the button; the click fails unless exactly one
     * node matches.
     */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    private fun signInOnScreen(password: String) {
        // Waits for the login screen before typing, since the activity composes asynchronously.
        waitFor("Sign in with your staff account")
        compose.onNode(hasText("Email") and hasSetTextAction()).performTextInput(StandInBackend.OWNER_EMAIL)
        compose.onNode(hasText("Password") and hasSetTextAction()).performTextInput(password)
        tap("Sign in")
    }

    /**
     * Each test closes its scenario through use, which ends the activity before the next test.
     */
    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    @Test
    fun coldStartSignedOutShowsLogin() {
        launch().use {
            waitFor("Sign in with your staff account")
            compose.onNodeWithText("Sign in").assertExists()
            // Reaching the login screen does not sign anyone in.
            assertEquals(AuthState.SignedOut, app.container.authRepository.state.value)
        }
    }

    @Test
    fun signingInLeadsThroughEveryGateToTheChosenBoard() {
        launch().use {
            signInOnScreen(StandInBackend.OWNER_PASSWORD)
            waitFor("Authorise this phone for terminal operations")
            // Registering sends the device session check asserted below, then moves on to the
            // reliability prompt.
            tap("Register Device")
            waitFor("Keep alerts running")
            assertTrue(app.container.tokenStore.isDeviceRegistered)
            assertTrue("the registration checks the device session", standIn.backend.requestLog.any { it == "GET /api/device/session" })
            // Continue records that the prompt was seen, checked once the board choice shows.
            tap("Continue")
            waitFor("Pick your board")
            assertTrue(app.container.tokenStore.hasSeenBackgroundReliabilityPrompt)
            tap("Pickup")
            // This text appears only once the board screen itself has loaded, with the Stats tab
            // beside it.
            waitFor("In the kitchen", substring = true)
            compose.onNodeWithText("Stats").assertExists()
            // The tapped tile is saved as the board and marked chosen.
            assertEquals(Destination.PICKUP, app.container.boardPreference.board.value)
            assertTrue(app.container.boardPreference.chosen.value)
        }
    }

    @Test
    fun wrongPasswordShowsTheErrorAndStaysOnLogin() {
        launch().use {
            signInOnScreen("not-the-password")
            // The failure shows the HTTP status 401 in its error text while the login form stays.
            waitFor("401", substring = true)
            compose.onNodeWithText("Sign in with your staff account").assertExists()
            assertEquals(AuthState.SignedOut, app.container.authRepository.state.value)
            assertFalse(app.container.tokenStore.isSignedIn)
        }
    }

    @Test
    fun failedRegistrationShowsTheErrorAndRetryPassesTheGate() {
        // Signed in with none of the later gates passed, so the app opens at registration.
        standIn.signIn(deviceRegistered = false, reliabilitySeen = false, board = null)
        // Only the first session check fails, so Retry Registration succeeds.
        standIn.backend.failNext("api/device/session", 500)
        launch().use {
            waitFor("Authorise this phone for terminal operations")
            tap("Register Device")
            waitFor("Retry Registration")
            // The 500 from the failed check is shown next to the retry button.
            compose.onNodeWithText("500", substring = true).assertExists()
            assertFalse(app.container.tokenStore.isDeviceRegistered)
            tap("Retry Registration")
            waitFor("Keep alerts running")
            assertTrue(app.container.tokenStore.isDeviceRegistered)
        }
    }

    @Test
    fun boardChoiceOffersOnlyEnabledBoards() {
        // Pickup is switched off on the server before sign-in.
        standIn.backend.setRestaurantFlags(pickupEnabled = false)
        standIn.signIn(board = null)
        launch().use {
            waitFor("Pick your board")
            // Before the flags load every board shows; the pickup tile goes once they arrive.
            waitGone("Pickup")
            compose.onNode(hasText("Kitchen") and hasClickAction()).assertExists()
        }
    }

    @Test
    fun disabledBoardTakeoverLeadsBackToTheChoice() {
        // Kitchen was chosen, then switched off on the server, so launch shows the disabled-board
        // screen.
        standIn.signIn(board = Destination.KITCHEN)
        standIn.backend.setRestaurantFlags(kitchenEnabled = false)
        launch().use {
            waitFor("Kitchen board is disabled")
            tap("Choose another board")
            waitFor("Pick your board")
            // The disabled board is no longer offered, and the chosen flag is cleared.
            assertEquals(0, count("Kitchen"))
            compose.onNode(hasText("Pickup") and hasClickAction()).assertExists()
            assertFalse(app.container.boardPreference.chosen.value)
        }
    }

    @Test
    fun notificationTapOpensItsBoardThroughThePendingDeepLink() {
        standIn.signIn(board = Destination.PICKUP)
        launch().use { scenario ->
            waitFor("In the kitchen", substring = true)
            // Leaving the board first means the board's return below can only come from the deep
            // link.
            tap("Stats")
            waitGone("In the kitchen", substring = true)
            scenario.onActivity {
                // A copy of the launch intent, so ActivityScenario still knows the activity after
                // onNewIntent replaces its intent. onNewIntent is protected; this is how
                // Robolectric's ActivityController delivers it.
                val tap = Intent(it.intent).putExtra("type", "ORDER_CANCELLED").putExtra("fromStatus", "READY")
                // Delivers the notification extras to the running activity as a new intent.
                ReflectionHelpers.callInstanceMethod<Unit>(it, "onNewIntent", ClassParameter.from(Intent::class.java, tap))
            }
            waitFor("In the kitchen", substring = true)
            // The pending deep link is null again once the shell has acted on it.
            assertNull("the shell consumes the deep link", app.container.pendingDeepLink.value)
        }
    }

    @Test
    fun anUnrememberedSessionIsDroppedAtTheFirstStartAfterItExpires() {
        launch().use {
            waitFor("Keep me signed in")
            // Tapping the switch changes the remember choice before signing in; an expiry is
            // stored afterwards, as asserted below.
            tap("Keep me signed in")
            signInOnScreen(StandInBackend.OWNER_PASSWORD)
            waitFor("Authorise this phone for terminal operations")
        }
        assertNotNull(app.container.tokenStore.sessionExpiresAt)
        // The shift is over when the app next starts.
        app.getSharedPreferences("welromex_session", Context.MODE_PRIVATE).edit()
            .putLong("session_expires_at", System.currentTimeMillis() - 1).commit()
        // A second container reads the expired session from the same preferences, as on the next
        // app start.
        val restarted = AppContainer(app)
        // Replaces the container the Application hands out, so the next launch uses the restarted
        // one.
        ReflectionHelpers.setField(app, "container", restarted)
        assertEquals(AuthState.SignedOut, restarted.authRepository.state.value)
        // The new launch opens on the login screen again.
        launch().use { waitFor("Sign in with your staff account") }
    }

    @Test
    fun restartWithStoredSessionSkipsLoginAndPassedGates() {
        // Passes every gate and stores the session before the simulated restart.
        standIn.signIn(board = Destination.KITCHEN)
        // A process restart rebuilds the container over the same preferences; the Application
        // cannot be recreated under Robolectric, so its container is swapped for a fresh one.
        val restarted = AppContainer(app)
        ReflectionHelpers.setField(app, "container", restarted)
        assertTrue(restarted.authRepository.state.value is AuthState.SignedIn)
        // Login requests so far; the count must not change, so the restore makes no new login
        // request.
        val logins = standIn.backend.requestLog.count { it.startsWith("POST /api/device/mobile/login") }
        launch().use {
            // Silence shows on the board screen, which the restored session reaches without the
            // login or board choice.
            waitFor("Silence")
            compose.onNodeWithText("Stats").assertExists()
            assertEquals(0, count("Sign in with your staff account"))
            assertEquals(0, count("Pick your board"))
            assertEquals(logins, standIn.backend.requestLog.count { it.startsWith("POST /api/device/mobile/login") })
        }
    }
}
