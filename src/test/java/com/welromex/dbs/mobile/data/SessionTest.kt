package com.welromex.dbs.mobile.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.welromex.dbs.mobile.StandInRule
import com.welromex.dbs.mobile.WelromexApplication
import com.welromex.dbs.mobile.data.push.WelromexMessagingService
import com.welromex.dbs.mobile.data.repo.AuthState
import com.welromex.dbs.mobile.data.repo.StatsPeriod
import com.welromex.dbs.mobile.di.AppContainer
import com.welromex.dbs.mobile.stubs.StandInBackend
import com.welromex.dbs.mobile.ui.shell.Destination
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The session through the app's own container, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * Runs before any test code touches app, so the base URL is set before the Application and its
     * container exist.
     */
    @get:Rule(order = 0) val standIn = StandInRule()

    /**
     * A getter, so the Application is first created inside a test, after the rule's before().
     */
    private val app get() = ApplicationProvider.getApplicationContext<WelromexApplication>()
    private val container get() = app.container
    private val log get() = standIn.backend.requestLog

    /**
     * The owner account's signed-in state; all five fields must equal what login and restore
     * produce.
     */
    private val owner = AuthState.SignedIn("Tamarind Corner", "Lake Road", "Asha Menon", StandInBackend.OWNER_EMAIL, "owner")

    /**
     * Remembered by default; restartRestoresTheSessionUntilItExpires passes false.
     */
    private fun login(password: String = StandInBackend.OWNER_PASSWORD, rememberMe: Boolean = true) =
        runBlocking { container.authRepository.login(StandInBackend.OWNER_EMAIL, password, rememberMe) }

    /** The app's own scope runs on background threads, so results are polled for, within a bound. */
    private fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            // Fails after ten seconds and puts the request log in the message to show how far the
            // app got.
            check(System.currentTimeMillis() < end) { "timed out; requests: $log" }
            Thread.sleep(10)
        }
    }

    @Test
    fun signInSavesTheSession() {
        assertEquals(AuthState.SignedOut, container.authRepository.state.value)
        assertTrue(login().isSuccess)
        // The state holds the names the backend returned for the owner.
        assertEquals(owner, container.authRepository.state.value)
        assertTrue(container.tokenStore.isSignedIn)
        assertEquals("Tamarind Corner", container.tokenStore.restaurantName)
    }

    @Test
    fun restartRestoresTheSessionUntilItExpires() {
        login(rememberMe = false)
        // Even with rememberMe off, an expiry in the future is stored.
        assertTrue(container.tokenStore.sessionExpiresAt!! > System.currentTimeMillis())
        // A fresh container restores the signed-in state from the stored session while it has not
        // expired.
        assertEquals(owner, AppContainer(app).authRepository.state.value)

        // Moves the stored expiry 1 ms into the past; commit writes synchronously, so the next
        // container reads it.
        app.getSharedPreferences("welromex_session", Context.MODE_PRIVATE).edit()
            .putLong("session_expires_at", System.currentTimeMillis() - 1).commit()
        val restarted = AppContainer(app)
        // Once expired, the restore yields SignedOut and the stored access token is gone.
        assertEquals(AuthState.SignedOut, restarted.authRepository.state.value)
        assertNull(restarted.tokenStore.accessToken)
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndTheCallRetried() {
        standIn.signIn()
        val before = container.tokenStore.accessToken
        // The next dashboard call is rejected; the app must refresh and repeat it.
        standIn.backend.expireAccessTokens()
        assertTrue(runBlocking { container.statsRepository.load(StatsPeriod.DAY) }.isSuccess)
        assertTrue(log.contains("POST /api/device/token/refresh"))
        // Two dashboard requests: the rejected one and the retry after the refresh.
        assertEquals(2, log.count { it.startsWith("GET /api/restaurant/dashboard") })
        assertTrue(container.tokenStore.accessToken != before)
        // A successful refresh leaves the signed-in state as it was.
        assertEquals(owner, container.authRepository.state.value)
    }

    @Test
    fun refusedRefreshSignsOut() {
        standIn.signIn()
        standIn.backend.expireAccessTokens()
        standIn.backend.revokeRefreshTokens()
        // Any authenticated call will do; with the refresh refused it fails.
        assertTrue(runBlocking { container.settingsRepository.loadAudioSettings() }.isFailure)
        // The sign-out happens after the call has already returned, so it is polled for.
        waitUntil { container.authRepository.state.value == AuthState.SignedOut }
        assertNull(container.tokenStore.accessToken)
        assertNull(container.tokenStore.refreshToken)
    }

    @Test
    fun newPushTokenIsRegisteredWithTheChosenBoard() {
        // The token fetch after sign-in cannot reach Google's servers; it must fail without a trace.
        standIn.signIn(board = Destination.PICKUP)
        // Creates the messaging service as the system would and hands it a new token; registration
        // is sent asynchronously.
        Robolectric.buildService(WelromexMessagingService::class.java).create().get().onNewToken("tok")
        waitUntil { standIn.backend.pushRegistrations.isNotEmpty() }
        // The registration carries the board chosen at sign-in, here PICKUP.
        assertEquals(
            listOf(mapOf("platform" to "FCM", "appType" to "DBS", "token" to "tok", "board" to "PICKUP")),
            standIn.backend.pushRegistrations,
        )
        // The failed token fetch at sign-in must not have signed the user out.
        assertEquals(owner, container.authRepository.state.value)
    }

    @Test
    fun logoutClearsSessionAndBoardEvenWhenTheServerFails() {
        standIn.signIn(board = Destination.PICKUP)
        // Only the logout request fails; the local clean-up must happen regardless.
        standIn.backend.failNext("api/device/logout", 500)
        runBlocking { container.authRepository.logout() }
        assertTrue(log.contains("POST /api/device/logout"))
        assertEquals(AuthState.SignedOut, container.authRepository.state.value)
        assertFalse(container.tokenStore.isSignedIn)
        // Logout resets the board to KITCHEN and clears the chosen flag, so the next sign-in asks
        // again.
        assertEquals(Destination.KITCHEN, container.boardPreference.board.value)
        assertFalse(container.boardPreference.chosen.value)
    }

    @Test
    fun wrongPasswordFailsAndStaysSignedOut() {
        // A rejected login leaves no token stored.
        assertTrue(login(password = "not-the-password").isFailure)
        assertEquals(AuthState.SignedOut, container.authRepository.state.value)
        assertNull(container.tokenStore.accessToken)
    }
}
