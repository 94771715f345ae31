/*
 * Exercises the Settings tab through MainActivity: ring length saved on the server, muting,
 * volume, announcement language, text size, board switching, deep links, sign-out and error
 * reporting. Each test signs in through StandInRule, launches the activity and taps Settings in
 * the nav bar; the empty compose rule attaches to that activity's content. tap and waitFor idle
 * the main looper inside compose.waitUntil so the app's callbacks can update the tree. Assertions
 * read the semantics tree, the backend's request log, the shadow MediaPlayer and TextToSpeech, and
 * the stores held by the app's container.
 */
package com.welromex.dbs.mobile.settings

import android.os.Looper.getMainLooper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welromex.dbs.mobile.MainActivity
import com.welromex.dbs.mobile.StandInRule
import com.welromex.dbs.mobile.WelromexApplication
import com.welromex.dbs.mobile.data.DisplayPreferences
import com.welromex.dbs.mobile.domain.TextScale
import com.welromex.dbs.mobile.ui.shell.Destination
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

/** The Settings tab of the signed-in shell, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    /**
     * Hosts no content itself; it finds the compose tree of the activity each test launches.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<WelromexApplication>()
    private val log get() = standIn.backend.requestLog

    /** Signs in, starts the shell on the Kitchen board and opens Settings from the nav bar. */
    private fun openSettings() {
        standIn.signIn()
        ActivityScenario.launch(MainActivity::class.java)
        // The nav bar tab is tapped as it is, without scrolling.
        tap(hasText("Settings"), scroll = false)
    }

    private fun tap(matcher: SemanticsMatcher, scroll: Boolean = true) {
        waitFor(matcher)
        // Waits for the node first, because onNode fails at once when nothing matches.
        compose.onNode(matcher).apply { if (scroll) performScrollTo() }.performClick()
    }

    /**
     * Idles the main looper on each poll so posted work lands, and fails after ten seconds.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        shadowOf(getMainLooper()).idle()
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /** Every MediaPlayer the app creates from now on, each with a ten-minute clip. */
    private fun recordPlayers() = mutableListOf<ShadowMediaPlayer>().also { players ->
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        // Registered before openSettings in the tests that use it, so players created from startup
        // on are recorded.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
    }

    private fun fontSize(text: String): Float {
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the node's current layout; its input
        // style holds the font size in sp.
        compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.fontSize.value
    }

    @Test
    fun ringSecondsSavedAtTheServerComeBackInTheScreen() {
        openSettings()
        // The ring length loaded from the backend before any change.
        waitFor(hasText("Rings for 30 seconds"))
        tap(hasText("45s"))
        waitFor(hasText("Rings for 45 seconds"))
        // The PUT in the log shows the new value went to the server, and the 45-second text shows
        // it was read back.
        assertTrue("PUT /api/restaurant/settings/audio/timing" in log)
    }

    @Test
    fun muteStopsAlertsAndTestSoundThenReportsMuted() {
        val players = recordPlayers()
        openSettings()
        // Starts an alert directly through the container, so something is playing when mute is
        // switched on.
        app.container.alertSound.ring("${standIn.backend.baseUrl}audio/kitchen-order.wav", 60)
        compose.waitUntil(10_000) { shadowOf(getMainLooper()).idle(); players.any { it.isReallyPlaying } }

        // onNode needs exactly one match, so the mute switch must be the only toggleable node.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.waitForIdle()
        // Muting has ended every player, including the one that was ringing.
        assertTrue(players.all { it.state == ShadowMediaPlayer.State.END })
        val created = players.size
        tap(hasText("Test sound"))
        waitFor(hasText("Sound is muted on this device"))
        compose.onNodeWithText("Muted").assertExists()
        // No player was created by Test sound while muted.
        assertEquals(created, players.size)
    }

    @Test
    fun theVolumeSliderSetsTheStoredVolumeAndTheNextTestSounds() {
        val players = recordPlayers()
        openSettings()
        waitFor(hasText("Rings for 30 seconds"))
        // The only node with SetProgress is the volume slider; the action sets it to 0.4 as a drag
        // would.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.4f) }
        // The stored volume changes at once, before any sound plays.
        assertEquals(0.4f, app.container.announcementPreferences.current.volume, 0.001f)
        tap(hasText("Test sound"))
        compose.waitUntil(10_000) { shadowOf(getMainLooper()).idle(); players.any { it.isReallyPlaying } }
        // The single player's leftVolume shows that the stored 0.4 was applied to playback.
        assertEquals(0.4f, players.single().leftVolume, 0.001f)
    }

    @Test
    fun languageOverrideChangesTheNextAnnouncementsLanguage() {
        // Registers ta-IN so a Tamil device voice is available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("ta-IN"))
        openSettings()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()!!
        // Completes the voice's start-up, which the shadow never does on its own.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        tap(hasText("Tamil"))
        tap(hasText("Test announcement"))
        waitFor(hasText("Tamil (device voice)", substring = true))
        // The exact Tamil text the device voice spoke for the test announcement.
        assertEquals("ஆர்டர் எண் 42 தயார்.", shadowOf(tts).lastSpokenText)
        // The text was also fetched from the server with lang=ta.
        assertTrue(log.any { it.startsWith("GET /api/order/announce-text") && "lang=ta" in it })
    }

    @Test
    fun textSizeChangesTheThemeScaleAndPersists() {
        openSettings()
        waitFor(hasText("Text size"))
        // 16 sp at the default scale; Large multiplies it by TextScale.LARGE.multiplier.
        assertEquals(16f, fontSize("Text size"), 0.01f)
        tap(hasText("Large"))
        compose.waitForIdle()
        assertEquals(16f * TextScale.LARGE.multiplier, fontSize("Text size"), 0.01f)
        // A fresh DisplayPreferences reads the stored scale, so the choice outlives the running
        // screen.
        assertEquals(TextScale.LARGE, DisplayPreferences(app).scale.value)
    }

    @Test
    fun switchingTheBoardMovesTheShellToTheNewBoard() {
        openSettings()
        tap(hasText("Pickup"))
        // Nav bar items carry Role.Tab, which tells them apart from the Pickup option inside
        // Settings.
        val navTab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        tap(hasText("Pickup") and navTab, scroll = false)
        waitFor(hasText("In the kitchen", substring = true))
        assertEquals(Destination.PICKUP, app.container.boardPreference.board.value)
        // After the switch the nav bar no longer offers Kitchen.
        compose.onNode(hasText("Kitchen") and navTab).assertDoesNotExist()
    }

    @Test
    fun aDeepLinkToTheNewlyChosenBoardOpensIt() {
        openSettings()
        tap(hasText("Pickup"))
        // The Pickup tab showing up means the board switch took effect before the deep link is
        // set.
        waitFor(hasText("Pickup") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
        app.container.setPendingDeepLink(Destination.PICKUP)
        waitFor(hasText("In the kitchen", substring = true))
        // The link is consumed: cleared once the shell has opened the board.
        assertNull(app.container.pendingDeepLink.value)
    }

    @Test
    fun signOutReturnsToLoginAndClearsTheSession() {
        openSettings()
        tap(hasText("Sign out"))
        waitFor(hasText("Sign in"))
        assertFalse(app.container.tokenStore.isSignedIn)
        assertNull(app.container.tokenStore.accessToken)
        // Sign-out also reaches the server, not only the local token store.
        assertTrue("POST /api/device/logout" in log)
    }

    /** A failing load and a failing save both reach onError (the shell's snackbar); nothing changes. */
    @Test
    fun failingSettingsLoadAndSaveReachOnError() {
        // Fails only the first settings load, so the Refresh later on succeeds.
        standIn.backend.failNext("api/restaurant/settings/audio", 503)
        openSettings()
        waitFor(hasText("HTTP 503", substring = true))
        compose.onNodeWithText("Ring length not loaded").assertExists()

        tap(hasText("Refresh"))
        waitFor(hasText("Rings for 30 seconds"))
        // Fails only the timing save, leaving the load itself working.
        standIn.backend.failNext("api/restaurant/settings/audio/timing", 500)
        tap(hasText("45s"))
        waitFor(hasText("HTTP 500", substring = true))
        // After the failed save the screen still shows the old 30 seconds.
        compose.onNodeWithText("Rings for 30 seconds").assertExists()
    }
}
