package com.welromex.dbs.mobile

import androidx.test.core.app.ApplicationProvider
import com.welromex.dbs.mobile.stubs.StandInBackend
import com.welromex.dbs.mobile.ui.shell.Destination
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

/**
 * Starts a fresh stand-in backend for each test and points the app at it. The app reads the base
 * URL once, when WelromexApplication builds its container, so the Application must not exist yet:
 * robolectric.properties sets lazyApplication=ON, which defers it to its first use.
 */
class StandInRule : ExternalResource() {
    val backend = StandInBackend()

    override fun before() {
        // This fails fast if the test or an earlier rule touched the Application. Its container
        // would then have read the base URL without this backend's address.
        check(RuntimeEnvironment.application == null) { "The Application was created before StandInRule ran" }
        System.setProperty("welromex.apiBaseUrl", backend.start())
    }

    override fun after() {
        backend.close()
        System.clearProperty("welromex.apiBaseUrl")
    }

    /** Signs in through the app's own repository and marks the given gates as passed. */
    fun signIn(
        deviceRegistered: Boolean = true,
        reliabilitySeen: Boolean = true,
        board: Destination? = Destination.KITCHEN,
        email: String = StandInBackend.OWNER_EMAIL,
        password: String = StandInBackend.OWNER_PASSWORD,
    ) {
        val container = ApplicationProvider.getApplicationContext<WelromexApplication>().container
        // getOrThrow fails the test at the sign-in itself instead of at some later assertion.
        runBlocking { container.authRepository.login(email, password).getOrThrow() }
        container.tokenStore.setDeviceRegistered(deviceRegistered)
        container.tokenStore.hasSeenBackgroundReliabilityPrompt = reliabilitySeen
        if (board != null) {
            container.boardPreference.setBoard(board)
            // markChosen suspends, so it runs blocking. setBoard alone leaves the board-choice
            // gate unpassed.
            runBlocking { container.boardPreference.markChosen() }
        }
    }
}
