package com.welromex.dbs.mobile.audio

import android.os.Looper.getMainLooper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.welromex.dbs.mobile.StandInRule
import com.welromex.dbs.mobile.WelromexApplication
import com.welromex.dbs.mobile.data.audio.AnnouncementResult
import com.welromex.dbs.mobile.data.audio.SoundStatus
import java.io.File
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/** AlertSound and AnnouncementService as AppContainer builds them, over Robolectric's audio shadows. */
@RunWith(RobolectricTestRunner::class)
class AudioTest {
    @get:Rule val standIn = StandInRule()

    private lateinit var app: WelromexApplication
    /**
     * Getters, so each read goes through the container of the Application created in setUp.
     */
    private val alert get() = app.container.alertSound
    private val service get() = app.container.announcementService
    /**
     * Shadow of the newest TextToSpeech; the !! throws if the app has not created one by the time
     * this is read.
     */
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()!!)
    /**
     * Built from the backend's base URL, which exists only once the rule has started the backend.
     */
    private val clipUrl get() = standIn.backend.baseUrl + "audio/kitchen-order.wav"

    /** Every MediaPlayer the app creates, oldest first: one per clip played. */
    private val players = CopyOnWriteArrayList<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        // Every player reports a 300 ms clip that prepares at once, so playback reaches its end as
        // the looper advances.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        // Called for each MediaPlayer the app creates; the copy-on-write list lets the test thread
        // read it while other threads append.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // With lazyApplication this first access creates the Application, and with it the
        // container and its audio objects.
        app = ApplicationProvider.getApplicationContext()
        // Reports success to the init listener the app registered on its TextToSpeech.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /**
     * Releases players and the voice after each test so none outlives it into the next.
     */
    @After
    fun tearDown() = app.container.releaseAudio()

    /** Runs the main looper (where player and voice callbacks land) while the app's threads work. */
    private fun pump(times: Int) = repeat(times) {
        // Each pump advances the looper clock 50 ms and sleeps 10 ms of real time; pump(120) is
        // six seconds of looper time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }

    private fun waitUntil(cond: () -> Boolean) {
        // Gives up after 1000 rounds, that is 50 s of looper time and at least 10 s of real sleep.
        repeat(1000) { if (cond()) return; pump(1) }
        fail("timed out")
    }

    private fun <T> await(block: suspend () -> T): T {
        // The block runs on Dispatchers.Default so the test thread stays free to pump; runBlocking
        // then only collects a completed result or rethrows its failure.
        val result = CoroutineScope(Dispatchers.Default).async { block() }
        waitUntil { result.isCompleted }
        return runBlocking { result.await() }
    }

    /**
     * Without this no English device voice exists, which errorPaths relies on to get NoVoice.
     */
    private fun englishVoice() = ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("en-IN"))

    @Test
    fun ringRepeatsUntilStopped() {
        alert.ring(clipUrl, 300)
        // A second player proves the clip was started again after the first ended.
        waitUntil { players.size >= 2 }
        alert.stop()
        // The count taken after a short settle must not grow over the next six seconds of looper
        // time.
        pump(5)
        val played = players.size
        pump(120)
        assertEquals(played, players.size)
    }

    @Test
    fun mutingStopsARing() {
        alert.ring(clipUrl, 300)
        waitUntil { players.firstOrNull()?.state == State.STARTED }
        alert.setMuted(true)
        // Checked before any pump: muting ends the playing player at once, and no replay follows.
        assertEquals(State.END, players.single().state)
        pump(120)
        assertEquals(1, players.size)
    }

    @Test
    fun mutedRingDoesNotStart() {
        alert.setMuted(true)
        alert.ring(clipUrl, 300)
        pump(20)
        assertTrue(players.isEmpty())
    }

    @Test
    fun testReportsOnOrMuted() {
        // The same call reports MUTED once muting is on.
        assertEquals(SoundStatus.ON, await { alert.test(clipUrl) })
        alert.setMuted(true)
        assertEquals(SoundStatus.MUTED, await { alert.test(clipUrl) })
    }

    @Test
    fun announceReadySpeaksWithDeviceVoiceElseServerAudioThenCachedClip() {
        englishVoice()
        repeat(2) { i ->
            service.announceReady(7, "Asha", listOf("en", "hi"))
            // Each round adds exactly one player, for the Hindi clip, and waits for it to finish.
            waitUntil { players.size == i + 1 && players[i].state == State.END }
            // Past the window in which a repeat of the same order and language is skipped.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31))
        }
        // English has an en-IN device voice, so both rounds speak it rather than fetch audio.
        assertEquals(List(2) { "Order 7 for Asha is ready." }, tts.spokenTextList)
        // Hindi has no device voice, so its audio is fetched and kept as the single file in this
        // cache folder.
        val clip = File(app.cacheDir, "announce-clips").listFiles()!!.single()
        assertEquals(List(2) { DataSource.toDataSource(clip.absolutePath) }, players.map { it.dataSource })
        val log = standIn.backend.requestLog
        // The English text is requested every round, while the Hindi audio is requested only once;
        // the second round plays the cached file.
        assertEquals(2, log.count { it == "GET /api/order/announce-text?lang=en&orderNumber=7&name=Asha" })
        assertEquals(listOf("GET /api/order/announce-audio?lang=hi&orderNumber=7&name=Asha"), log.filter { "announce-audio" in it })
    }

    @Test
    fun repeatedOrderAndLanguageIsAnnouncedOnce() {
        englishVoice()
        service.announceReady(7, "Asha", listOf("en"))
        service.announceReady(7, "Asha", listOf("en"))
        service.announceReady(8, "Ravi", listOf("en"))
        waitUntil { tts.spokenTextList.size == 2 }
        // The second identical call adds nothing; order 8 still follows in order.
        assertEquals(listOf("Order 7 for Asha is ready.", "Order 8 for Ravi is ready."), tts.spokenTextList)
    }

    @Test
    fun testAnnouncementDescribesTheProvider() {
        englishVoice()
        assertEquals("Announcement playing — English (device voice)", await { service.testAnnouncement("en") }.describe())
    }

    @Test
    fun cancelOrderDropsAQueuedOrderAndFailsItsWaiter() {
        englishVoice()
        // Holds the worker: the voice finishes only once the test runs the main looper.
        service.announceReady(7, "Asha", listOf("en"))
        // UNDISPATCHED runs testAnnouncement on this thread up to its first suspension, so it is
        // queued before cancelOrder is called.
        val test = CoroutineScope(Dispatchers.Default)
            .async(start = CoroutineStart.UNDISPATCHED) { service.testAnnouncement("en") }
        service.cancelOrder(42) // the test line's order number
        waitUntil { test.isCompleted }
        assertEquals(AnnouncementResult.Failed("en", "order marked picked up"), runBlocking { test.await() })
    }

    @Test
    fun errorPaths() {
        // No voice was added in this test, so English falls through to NoVoice, with canInstall
        // false.
        assertEquals(AnnouncementResult.NoVoice("en", canInstall = false), await { service.testAnnouncement("en") })
        // Only the next announce-audio request gets the 503, which comes back as ServerUnavailable
        // with that code.
        standIn.backend.failNext("api/order/announce-audio", 503)
        assertEquals(AnnouncementResult.ServerUnavailable("hi", 503), await { service.testAnnouncement("hi") })
        // With the backend closed the request cannot connect, and describe() reports that in
        // words.
        standIn.backend.close()
        assertEquals("Could not reach the server for Hindi audio", await { service.testAnnouncement("hi") }.describe())
    }
}
