/*
 * Drives PickupScreen under Robolectric with the shadow TextToSpeech and MediaPlayer, checking
 * which orders get announced, how the waiting track and the server's clips play, and how orders
 * are marked picked up. openBoard registers an en-IN voice, signs in, optionally completes the
 * voice's start-up, composes the screen with the view-model the screen will use, and waits for
 * loading to end. Tests then change statuses on the backend and read back spoken text, the request
 * log and player states. waitUntil advances the main looper so voice, player and view-model
 * callbacks run while the app's threads work.
 */
package com.welromex.dbs.mobile.pickup

import android.os.Looper.getMainLooper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.welromex.dbs.mobile.StandInRule
import com.welromex.dbs.mobile.WelromexApplication
import com.welromex.dbs.mobile.stubs.StandInBackend
import com.welromex.dbs.mobile.ui.pickup.PickupScreen
import com.welromex.dbs.mobile.ui.pickup.PickupViewModel
import java.time.Duration
import java.util.Locale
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
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/** The Pickup board as the shell shows it, over the app's container, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PickupScreenTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    private val backend get() = standIn.backend
    private val log get() = backend.requestLog
    /**
     * Collects the messages the screen passes to its error callback;
     * aFailedMarkPickedUpReachesOnError expects exactly one.
     */
    private val errors = mutableListOf<String>()
    private lateinit var vm: PickupViewModel
    /**
     * Reads the most recent TextToSpeech the app created; the !! fails any test that reads it
     * before one exists.
     */
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()!!)
    /**
     * Data source of the waiting track, used to tell that player apart from the announcement
     * clips.
     */
    private val waitingTrack get() = DataSource.toDataSource(backend.baseUrl + "audio/waiting-track.wav")

    /** Every MediaPlayer the app creates: the waiting track and the server's Hindi clips. */
    private val players = CopyOnWriteArrayList<ShadowMediaPlayer>()

    /**
     * Signs in, gives the device an English voice (started up at once if [voiceReady]), shows the
     * board and waits until it has loaded: the seeded ready order #103, or no order if [emptied]
     * picks every seeded order up first.
     */
    private fun openBoard(
        email: String = StandInBackend.OWNER_EMAIL,
        password: String = StandInBackend.OWNER_PASSWORD,
        voiceReady: Boolean = true,
        emptied: Boolean = false,
    ) {
        // Ten-minute clips keep the waiting track and the clips playing through every check, so
        // they end only when the app stops them.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        if (emptied) listOf("ord-101", "ord-102", "ord-103").forEach { backend.setOrderStatus(it, "PICKED_UP") }
        // en-IN is made available before sign-in, so the app's voice can use it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("en-IN"))
        standIn.signIn(board = null, email = email, password = password)
        val c = ApplicationProvider.getApplicationContext<WelromexApplication>().container
        // Without this call the voice stays starting up until a test calls onInit itself, as the
        // first test does.
        if (voiceReady) tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.setContent {
            // The same instance PickupScreen gets from its viewModel() call.
            vm = viewModel(factory = PickupViewModel.factory(c.ordersRepository, c.settingsRepository, c.announcementService))
            PickupScreen(c.ordersRepository, c.authRepository, c.settingsRepository, c.announcementService, c.announcementPreferences) {
                errors += it
            }
        }
        // Returns once the first snapshot has loaded, so orders ready at that point form the
        // baseline that is not announced.
        waitUntil { !vm.uiState.value.isLoading }
    }

    /** Runs the main looper (view-model, player and voice callbacks) and compose while the app works. */
    private fun waitUntil(cond: () -> Boolean) {
        // Gives a condition up to 1000 rounds: at least ten seconds of real sleep and 50 s of
        // looper time before the test fails.
        repeat(1000) {
            if (cond()) return
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.waitForIdle()
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Taps the [index]th card's "Mark picked up", then the dialog's. */
    private fun markPickedUp(index: Int) {
        // The card's button opens a confirm dialog whose button carries the same text; index
        // chooses among the cards.
        compose.onAllNodesWithText("Mark picked up")[index].performClick()
        // Limiting the match to nodes under a dialog separates the confirm button from the cards'
        // buttons.
        compose.onNode(hasText("Mark picked up") and hasAnyAncestor(isDialog())).performClick()
    }

    @Test
    fun anOrderMadeReadyMovesLaneFlashesAndIsAnnouncedOnceOverTheWaitingTrack() {
        openBoard(voiceReady = false)
        backend.setOrderStatus("ord-102", "READY")
        // Only 102 counts as just ready; the seeded #103 was already ready when the board loaded.
        waitUntil { vm.uiState.value.justReadyOrderNumbers == setOf(102) }
        compose.onNodeWithText("#102").assertExists()
        // The voice is still starting up, so the waiting track comes in; the voice then cuts it.
        waitUntil { players.any { it.dataSource == waitingTrack && it.isReallyPlaying } }
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The request for the Hindi clip of 102 shows that the announcement has gone past the
        // English voice.
        waitUntil { log.any { "announce-audio?lang=hi&orderNumber=102" in it } }
        assertEquals(listOf("Order 102 for Arjun Nair is ready."), tts.spokenTextList)
        // The first player created, the waiting track, has ended once the announcement took over.
        assertEquals(State.END, players.first().state)
        // Exactly one English text request, so the announcement is not repeated.
        assertEquals(1, log.count { "announce-text?lang=en&orderNumber=102" in it })
    }

    @Test
    fun ordersAlreadyReadyWhenTheBoardOpensAreNotAnnounced() {
        openBoard()
        // Lets 2.5 s of looper time pass, so a wrongly triggered announcement would have shown up
        // in the voice or the log.
        repeat(50) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
        assertTrue(tts.spokenTextList.isEmpty())
        assertTrue(log.none { "/api/order/announce" in it })
    }

    @Test
    fun anEmptyFirstSnapshotEndsLoadingAndTheFirstOrderMadeReadyIsAnnounced() {
        openBoard(emptied = true)
        compose.onNodeWithText("Nothing ready yet").assertExists()
        // Placed straight as READY; it is numbered 104, after the three seeded orders.
        backend.placeOrder("Zoya Ali", status = "READY")
        waitUntil { tts.spokenTextList.isNotEmpty() }
        assertEquals(listOf("Order 104 for Zoya Ali is ready."), tts.spokenTextList)
    }

    @Test
    fun confirmedMarkPickedUpSendsPickedUpAndCancelsTheAnnouncement() {
        openBoard()
        backend.setOrderStatus("ord-102", "READY")
        // The Hindi clip of #102's announcement is playing.
        waitUntil { players.any { it.dataSource != waitingTrack && it.isReallyPlaying } }
        markPickedUp(0)
        waitUntil { backend.orderStatus("ord-102") == "PICKED_UP" }
        // Every player has ended, the playing clip included, after the order was picked up.
        assertTrue(players.all { it.state == State.END })
    }

    @Test
    fun staffWhoAreNotOwnersDoNotGetMarkPickedUp() {
        // Staff credentials, which still see the ready order #103.
        openBoard(StandInBackend.STAFF_EMAIL, StandInBackend.STAFF_PASSWORD)
        compose.onNodeWithText("#103").assertExists()
        compose.onNodeWithText("Mark picked up").assertDoesNotExist()
    }

    @Test
    fun aFailedMarkPickedUpReachesOnError() {
        openBoard()
        // Fails only the next status call for ord-103, the one ready card, so the confirmed tap
        // must report through onError and leave it READY.
        backend.failNext("api/restaurant/orders/ord-103/status", 500)
        markPickedUp(0)
        waitUntil { errors.isNotEmpty() }
        assertTrue(errors.single(), "500" in errors.single())
        assertEquals("READY", backend.orderStatus("ord-103"))
    }
}
