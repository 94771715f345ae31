/*
 * Tests the in-app update flow: the backend's latest release drives MainActivity's banner and its
 * mandatory overlay, the APK download and the hand-off to the installer, dismissal, and the
 * periodic WorkManager check. A rule reads each test's Release annotation and publishes that
 * release before the compose rule starts. Tests then drive the UI, call
 * UpdateManager.checkForUpdate directly, or run the periodic work through the WorkManager test
 * driver, and read the request log, the started intents and latestCheckResult.
 */
package com.welromex.dbs.mobile.update

import android.content.Intent
import android.os.Looper.getMainLooper
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.welromex.dbs.mobile.MainActivity
import com.welromex.dbs.mobile.StandInRule
import com.welromex.dbs.mobile.WelromexApplication
import com.welromex.dbs.mobile.data.update.UpdateCheckResult
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The latest release (1.5.0, newer than this build) a test's app starts with. */
annotation class Release(val mandatory: Boolean = false, val minimumVersion: String = "")

/** The in-app update, from the stand-in's latest release through MainActivity's banner and overlay. */
@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    @get:Rule(order = 0) val standIn = StandInRule()

    /**
     * Publishes the test's [Release] before the app exists: the compose rule creates the app, whose
     * check at start reads the release at once.
     */
    @get:Rule(order = 1) val release = TestRule { base, test ->
        test.getAnnotation(Release::class.java)
            ?.let { backend.setRelease("1.5.0", it.mandatory, it.minimumVersion.ifEmpty { null }) }
        // The rule only publishes; it returns base unchanged, so the test runs as usual.
        base
    }

    @get:Rule(order = 2) val compose = createEmptyComposeRule()

    private val backend get() = standIn.backend
    private val app get() = ApplicationProvider.getApplicationContext<WelromexApplication>()
    /**
     * The last check result held by the container's UpdateManager, whichever path ran the check.
     */
    private val latest get() = app.container.updateManager.latestCheckResult.value
    /**
     * Counts exact matches only, so a request with other query text is not counted.
     */
    private fun count(request: String) = backend.requestLog.count { it == request }

    private fun start() = ActivityScenario.launch(MainActivity::class.java)

    /** A check as Settings or the worker runs it; idling lets UpdateViewModel see each result. */
    private fun check() {
        // runBlocking waits for the suspend check to finish; idling afterwards delivers the result
        // to the UI.
        runBlocking { app.container.updateManager.checkForUpdate() }
        shadowOf(getMainLooper()).idle()
    }

    private fun waitUntil(cond: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(getMainLooper()).idle()
        cond()
    }

    private fun waitFor(text: String) =
        waitUntil { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun started(action: String): Intent? =
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == action }

    @Test @Release
    fun newerOptionalReleaseAtStartShowsBanner() {
        start()
        waitFor("Update available — v1.5.0")
    }

    @Test @Release
    fun downloadVerifiedThenInstallerLaunchedWithTheFile() {
        start()
        // Set before the tap, so the download goes straight on to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        waitFor("Update available")
        compose.onNodeWithContentDescription("Download update").performClick()
        var install: Intent? = null
        // Polls until an ACTION_VIEW intent is started, and keeps it for the checks below.
        waitUntil { started(Intent.ACTION_VIEW)?.also { install = it } != null }
        val file = File(app.filesDir, "updates/welromex-1.5.0.apk")
        assertEquals(8192L, file.length())
        // The installer gets a FileProvider content URI under the app's fileprovider authority,
        // not a file path.
        assertEquals(FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file), install!!.data)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The file was downloaded exactly once.
        assertEquals(1, count("GET /downloads/dbs-1.5.0.apk"))
    }

    @Test @Release(minimumVersion = "1.5.0")
    fun installWithoutPermissionNeedsPermissionAndOpensItsSettings() {
        start()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        waitFor("Install update")
        compose.onNodeWithText("Install update").performClick()
        waitFor("Allow \"Install unknown apps\"")
        // The permission screen targets this package through a package: URI.
        assertEquals("package:${app.packageName}", started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)!!.dataString)
        // No installer was launched without the permission.
        assertNull(started(Intent.ACTION_VIEW))
    }

    @Test @Release
    fun dismissHidesBannerForThatVersion() {
        start()
        waitFor("Update available")
        compose.onNodeWithContentDescription("Dismiss").performClick()
        // Only the first of the two checks fails; the second returns 1.5.0 again, and the banner
        // stays hidden after both.
        backend.failNext("api/app/mobile/latest-release", 500)
        check()
        check()
        compose.onNodeWithText("Update available", substring = true).assertDoesNotExist()
        // A newer version than the one dismissed brings the banner back.
        backend.setRelease("1.6.0")
        check()
        waitFor("Update available — v1.6.0")
    }

    @Test @Release(mandatory = true)
    fun mandatoryReleaseShowsOverlay() {
        start()
        waitFor("Update required")
        compose.onNodeWithText("Version 1.5.0 is required", substring = true).assertExists()
    }

    @Test @Release
    fun periodicWorkerRunsACheck() {
        // No activity is launched; the check made at app start alone reaches 1.5.0.
        waitUntil { (latest as? UpdateCheckResult.Optional)?.release?.version == "1.5.0" }
        backend.setRelease("1.6.0")
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("app-update-periodic-check").get().single()
        // Marks the constraints and the period delay as met, so the test driver runs the unique
        // periodic work now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run {
            setAllConstraintsMet(work.id)
            setPeriodDelayMet(work.id)
        }
        waitUntil { (latest as? UpdateCheckResult.Optional)?.release?.version == "1.6.0" }
        // One request comes from the start check and one from the worker.
        assertEquals(2, count("GET /api/app/mobile/latest-release"))
    }

    @Test @Release(mandatory = true)
    fun wrongChecksumFailsWithItsMessageAndRetryDownloadsAgain() {
        backend.corruptDownload = true
        start()
        // No tap comes before this message, so with the mandatory release the download starts
        // without one.
        waitFor("Checksum mismatch: the downloaded update is corrupted.")
        backend.corruptDownload = false
        compose.onNodeWithText("Retry download").performClick()
        waitFor("Install update")
        // Two downloads: the corrupt one and the retry.
        assertEquals(2, count("GET /downloads/dbs-1.5.0.apk"))
    }

    @Test @Release
    fun failedCheckKeepsBannerAndFailedDownloadShowsItsStatus() {
        start()
        waitFor("Update available")
        backend.failNext("api/app/mobile/latest-release", 500)
        check()
        // The failed check sets CheckFailed, yet the banner from the earlier result stays.
        assertEquals(UpdateCheckResult.CheckFailed, latest)
        compose.onNodeWithText("Update available", substring = true).assertExists()
        // Matches the download path by prefix, so the next download request fails.
        backend.failNext("downloads/", 500)
        compose.onNodeWithContentDescription("Download update").performClick()
        waitFor("Download failed (HTTP 500)")
    }
}
