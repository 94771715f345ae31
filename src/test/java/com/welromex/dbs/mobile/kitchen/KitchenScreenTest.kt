/*
 * Drives KitchenScreen under Robolectric against the backend held by StandInRule, checking queue
 * order, the new-order alert and status changes. openBoard records every ShadowMediaPlayer the app
 * creates, signs in, composes the screen with the view-model that the screen itself will get, and
 * waits until loading ends. Each test then changes orders on the backend or taps the screen.
 * waitUntil and assertRingStopped advance the main looper by hand, because the app's results reach
 * the test thread as main-looper callbacks while its own threads do the work.
 */
package com.welromex.dbs.mobile.kitchen

import android.os.Looper.getMainLooper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.welromex.dbs.mobile.StandInRule
import com.welromex.dbs.mobile.WelromexApplication
import com.welromex.dbs.mobile.ui.kitchen.KitchenScreen
import com.welromex.dbs.mobile.ui.kitchen.KitchenViewModel
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

/** The Kitchen board as the shell shows it, over the app's container, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class KitchenScreenTest {
    /**
     * Order 0 makes this the outer rule, so the backend and its seed exist before the compose rule
     * starts.
     */
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    private val backend get() = standIn.backend
    /**
     * Collects the messages the screen passes to its onError callback;
     * aFailedStatusUpdateReachesOnError expects exactly one.
     */
    private val errors = mutableListOf<String>()
    /**
     * Assigned inside setContent, so it can be read only after openBoard has composed the screen.
     */
    private lateinit var vm: KitchenViewModel

    /** Every MediaPlayer the app creates: one per pass of the ringing alert clip. */
    private val players = CopyOnWriteArrayList<ShadowMediaPlayer>()

    /**
     * Signs the owner in, shows the board and waits until it has loaded: the seeded queue (#101,
     * #102, #103), or no ticket if [emptied] picks every seeded order up first.
     */
    private fun openBoard(emptied: Boolean = false) {
        // Each clip reports a 300 ms duration with no preparation delay, so a pass ends quickly
        // under the advancing looper clock.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        // Marks all three seeded orders PICKED_UP before sign-in, so the board's first load comes
        // back empty.
        if (emptied) listOf("ord-101", "ord-102", "ord-103").forEach { backend.setOrderStatus(it, "PICKED_UP") }
        standIn.signIn(board = null)
        val c = ApplicationProvider.getApplicationContext<WelromexApplication>().container
        compose.setContent {
            // The same instance KitchenScreen gets from its viewModel() call.
            vm = viewModel(factory = KitchenViewModel.factory(c.ordersRepository, c.alertSound))
            KitchenScreen(c.ordersRepository, c.authRepository, { errors += it }, c.alertSound)
        }
        // Returns only after the first snapshot has arrived, empty or not; later checks depend on
        // that baseline.
        waitUntil { !vm.uiState.value.isLoading }
    }

    /** Runs the main looper (view-model, player callbacks) and compose while the app's threads work. */
    private fun waitUntil(cond: () -> Boolean) {
        // Gives a condition up to 1000 rounds: at least ten seconds of real sleep and 50 s of
        // looper time before the test fails.
        repeat(1000) {
            if (cond()) return
            // Moves the main looper's clock forward 50 ms and runs whatever became due, so delayed
            // main-thread posts run without real waiting.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.waitForIdle()
            // The real sleep lets the app's background threads make progress between rounds.
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun tap(text: String) {
        // Waits for the node first, because onNodeWithText fails at once when nothing matches;
        // performScrollTo brings cards below the fold into view.
        waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun waitForText(text: String) =
        waitUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun ringStarts() {
        // A new order placed on the backend is what starts the alert; the wait ends as soon as the
        // first player is created.
        backend.placeOrder("Zoya Ali")
        waitUntil { players.isNotEmpty() }
    }

    /** No clip plays on, and none starts over the next ring interval and more. */
    private fun assertRingStopped() {
        val played = players.size
        // 150 rounds move the looper clock 7.5 s forward; over that span the player count must not
        // grow, and every recorded player must be in State.END.
        repeat(150) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
        assertEquals(played, players.size)
        assertTrue(players.all { it.state == State.END })
    }

    @Test
    fun placedOrdersJoinTheQueueOldestFirstAfterTheNudge() {
        openBoard()
        backend.placeOrder("Zoya Ali")
        backend.placeOrder("Yusuf Khan")
        // The three seeded orders plus the two placed make five, numbered 104 and 105 after the
        // seeded 103.
        waitUntil { vm.uiState.value.queue.size == 5 }
        assertEquals(listOf(101, 102, 103, 104, 105), vm.uiState.value.queue.map { it.orderNumber })
    }

    @Test
    fun aNewAcceptedOrderRingsButTheOpeningQueueDoesNot() {
        openBoard()
        // Lets 2.5 s of looper time pass, so any ring started for the opening queue would already
        // have created a player.
        repeat(50) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
        assertTrue(players.isEmpty())
        ringStarts()
        // The alert clip is the backend's kitchen-order.wav, resolved against its base URL.
        assertEquals(DataSource.toDataSource(backend.baseUrl + "audio/kitchen-order.wav"), players.first().dataSource)
    }

    @Test
    fun anEmptyFirstSnapshotEndsLoadingAndTheFirstOrderPlacedRings() {
        openBoard(emptied = true)
        waitForText("No open tickets")
        ringStarts()
    }

    @Test
    fun advancingMovesTheOrderToPreparingThenReadyAndStopsTheRing() {
        openBoard()
        ringStarts()
        tap("Start preparing")
        // The tap acts on ord-101, the oldest order; the backend's status shows that the update
        // went through.
        waitUntil { backend.orderStatus("ord-101") == "PREPARING" }
        assertRingStopped()
        tap("Mark ready")
        waitUntil { backend.orderStatus("ord-101") == "READY" }
    }

    @Test
    fun cancellingWithAReasonSendsCancelledAndTheReason() {
        openBoard()
        tap("Cancel order")
        compose.onNodeWithText("Reason (optional)").performTextInput("Out of batter")
        compose.onNodeWithText("Confirm cancel").performClick()
        // The dialog's reason text travels with the CANCELLED status and is stored per order on
        // the backend.
        waitUntil { backend.orderStatus("ord-101") == "CANCELLED" }
        assertEquals("Out of batter", backend.cancelReason("ord-101"))
    }

    @Test
    fun silenceStopsTheRing() {
        openBoard()
        ringStarts()
        compose.onNodeWithText("Silence").performClick()
        assertRingStopped()
    }

    @Test
    fun aFailedStatusUpdateReachesOnError() {
        openBoard()
        // Fails only the next call to ord-101's status endpoint, so the tap's error must come
        // through onError and the order must stay ACCEPTED.
        backend.failNext("api/restaurant/orders/ord-101/status", 500)
        tap("Start preparing")
        waitUntil { errors.isNotEmpty() }
        // The message is also the assertion text, so a failure shows what was reported.
        assertTrue(errors.single(), "500" in errors.single())
        assertEquals("ACCEPTED", backend.orderStatus("ord-101"))
    }

    @Test
    fun repeatedFailedRefreshesShowReconnecting() {
        openBoard()
        // Three consecutive failures; each placed order prompts one refresh, which is why the loop
        // places three.
        backend.failNext("api/restaurant/orders", 500, times = 3)
        repeat(3) { i ->
            val refreshes = backend.requestLog.size
            backend.placeOrder("Guest $i")
            waitUntil { backend.requestLog.drop(refreshes).contains("GET /api/restaurant/orders") }
        }
        waitForText("Reconnecting…")
    }

    @Test
    fun aForbiddenRefreshShowsBoardDisabled() {
        openBoard()
        // A single 403 on a refresh is enough for the board to show the disabled state.
        backend.failNext("api/restaurant/orders", 403)
        backend.placeOrder("Zoya Ali")
        waitForText("Board disabled")
    }
}
