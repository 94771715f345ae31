package com.welromex.dbs.mobile.data

import android.content.Context
import com.welromex.dbs.mobile.domain.TextScale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The staff-chosen text size, in plain SharedPreferences behind a [StateFlow] so the theme
 * rescales as soon as it changes.
 */
class DisplayPreferences(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("welromex_display", Context.MODE_PRIVATE)

    /**
     * Seeded from disk when built, so the saved size holds from the first read of scale.
     */
    private val _scale = MutableStateFlow(read())
    val scale: StateFlow<TextScale> = _scale.asStateFlow()

    /** A missing or no longer known name reads as MEDIUM, the theme's default. */
    private fun read(): TextScale {
        val name = prefs.getString(KEY_SCALE, null)
        return TextScale.entries.firstOrNull { it.name == name } ?: TextScale.MEDIUM
    }

    fun setScale(scale: TextScale) {
        // Written with apply, so the disk write is not awaited; the flow and theme change at once.
        prefs.edit().putString(KEY_SCALE, scale.name).apply()
        _scale.value = scale
    }

    private companion object {
        const val KEY_SCALE = "text_scale"
    }
}
