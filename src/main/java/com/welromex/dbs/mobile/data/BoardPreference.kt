package com.welromex.dbs.mobile.data

import android.content.Context
import com.welromex.dbs.mobile.ui.shell.Destination
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Which board this device shows (KITCHEN or PICKUP) and whether staff have picked it yet, in
 * plain SharedPreferences behind [StateFlow]s so the shell follows a change at once.
 */
class BoardPreference(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("welromex_board", Context.MODE_PRIVATE)

    /**
     * Seeded from disk when built, so a board picked before a restart is shown from the first read
     * of board.
     */
    private val _board = MutableStateFlow(readBoard())
    val board: StateFlow<Destination> = _board.asStateFlow()

    private val _chosen = MutableStateFlow(prefs.getBoolean(KEY_CHOSEN, false))

    /** False until staff pick a board; the choice screen shows while it is false. */
    val chosen: StateFlow<Boolean> = _chosen.asStateFlow()

    /** Anything but a stored PICKUP reads as KITCHEN, the first board offered. */
    private fun readBoard(): Destination =
        if (prefs.getString(KEY_BOARD, null) == Destination.PICKUP.name) Destination.PICKUP else Destination.KITCHEN

    fun setBoard(board: Destination) {
        // Written with apply, so the disk write is not awaited; the flow changes at once either
        // way.
        prefs.edit().putString(KEY_BOARD, board.name).apply()
        _board.value = board
    }

    suspend fun markChosen() = setChosen(true)

    suspend fun resetChosen() = setChosen(false)

    /** Written with commit off the main thread, so the flag is on disk once this returns. */
    private suspend fun setChosen(value: Boolean) {
        withContext(Dispatchers.IO) { prefs.edit().putBoolean(KEY_CHOSEN, value).commit() }
        // The flow changes only after commit has returned, so nothing observes a choice that is
        // not yet on disk.
        _chosen.value = value
    }

    /** Back to the defaults: KITCHEN, not chosen. */
    fun clear() {
        prefs.edit().clear().apply()
        // readBoard sees the cleared preferences at once and so yields KITCHEN.
        _board.value = readBoard()
        _chosen.value = false
    }

    private companion object {
        const val KEY_BOARD = "board"
        const val KEY_CHOSEN = "chosen"
    }
}
