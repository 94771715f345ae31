package com.welromex.dbs.mobile.stats

import android.os.Looper.getMainLooper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.welromex.dbs.mobile.MainActivity
import com.welromex.dbs.mobile.StandInRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Stats tab of the signed-in shell against the stand-in's dashboard, which it computes from its orders. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp") // tall enough for every tile without scrolling the grid
class StatsScreenTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun openStats() {
        standIn.signIn()
        ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasText("Stats"))
        compose.onNodeWithText("Stats").performClick()
    }

    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        shadowOf(getMainLooper()).idle()
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /** A tile's value, told apart from equal values on other tiles by its title beside it. */
    private fun tile(title: String, value: String) = hasText(value) and hasAnySibling(hasText(title))

    /**
     * Dashboard requests only, with their query, in the order sent.
     */
    private fun dashboardCalls() = standIn.backend.requestLog.filter { it.startsWith("GET /api/restaurant/dashboard") }

    @Test
    fun openingStatsShowsTodaysOrderCountAndRevenue() {
        // Counts toward today: 40 added to the seed's 60 makes ₹100.
        standIn.backend.placeOrder("Dev Patel", total = 40.0)
        openStats()
        // The seed's four uncancelled orders of the last day (22 + 18 + 12 + 8) plus this one.
        waitFor(tile("Today's orders", "5"))
        compose.onNode(tile("Today's revenue", "₹100")).assertExists()
        // Opening the tab loads the day period exactly once.
        assertEquals(listOf("GET /api/restaurant/dashboard?period=day"), dashboardCalls())
    }

    @Test
    fun choosingMonthReloadsWithThatPeriodsRevenue() {
        openStats()
        waitFor(tile("Day revenue", "₹60"))
        compose.onNodeWithText("Month").performClick()
        // Adds the seed's order of five days ago (30); the one of sixty days ago stays out.
        waitFor(tile("Month revenue", "₹90"))
        assertEquals("GET /api/restaurant/dashboard?period=month", dashboardCalls().last())
    }

    @Test
    fun aSlowEarlierPeriodDoesNotLandOverTheLaterOne() {
        openStats()
        waitFor(tile("Day revenue", "₹60"))
        // Holds the month answer back a second, so the Day request sent after it answers first.
        standIn.backend.delayNext("api/restaurant/dashboard?period=month", 1_000)
        compose.onNodeWithText("Month").performClick()
        compose.onNodeWithText("Day").performClick()
        // The month answer (₹90) comes in well after the day one.
        Thread.sleep(3_000)
        shadowOf(getMainLooper()).idle()
        compose.onNode(tile("Day revenue", "₹60")).assertExists()
        compose.onNodeWithText("Retry").assertDoesNotExist()
        // The first day load, the month load and the second day load.
        assertEquals(3, dashboardCalls().size)
    }

    @Test
    fun failingLoadShowsTheErrorAndRetryLoadsAgain() {
        standIn.backend.failNext("api/restaurant/dashboard", 500)
        openStats()
        waitFor(hasText("Retry"))
        compose.onNode(hasText("500", substring = true) and hasAnySibling(hasText("Retry"))).assertExists()
        compose.onNodeWithText("Retry").performClick()
        // Retry loads the same period again: the seed's four orders of today.
        waitFor(tile("Today's orders", "4"))
        compose.onNodeWithText("Retry").assertDoesNotExist()
        assertEquals(2, dashboardCalls().size)
        assertTrue(dashboardCalls().all { it.endsWith("period=day") })
    }
}
