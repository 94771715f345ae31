package com.welromex.dbs.mobile.data.audio

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The staff-side announcement settings: language override, volume, mute, and
 * auto-announce. Plain [SharedPreferences] kept reactive through a [StateFlow]
 * so the UI reflects a change immediately.
 */
class AnnouncementPreferences(context: Context) {

    /**
     * The application context is used so this object never holds on to an Activity; MODE_PRIVATE
     * keeps the file to this app.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("welromex_announcements", Context.MODE_PRIVATE)

    /**
     * The flow is seeded from disk at construction, so collectors see stored values before any
     * write.
     */
    private val _state = MutableStateFlow(read())

    /** The live settings, updated whenever a value is written. */
    val state: StateFlow<AnnouncementSettings> = _state.asStateFlow()

    /** The current settings. */
    val current: AnnouncementSettings get() = _state.value

    private fun read(): AnnouncementSettings {
        // A stored code that is no longer supported reads as no override, so a stale value falls
        // back to the restaurant's languages.
        val language = prefs.getString(KEY_LANGUAGE, null)?.takeIf(AnnounceLanguages::isSupported)
        return AnnouncementSettings(
            languageOverride = language,
            volume = prefs.getFloat(KEY_VOLUME, DEFAULT_VOLUME).coerceIn(0f, 1f),
            muted = prefs.getBoolean(KEY_MUTED, false),
            autoAnnounce = prefs.getBoolean(KEY_AUTO, true),
        )
    }

    /**
     * The state is re-read after apply, so it reflects the clamped and filtered values actually
     * stored, not the raw input.
     */
    private fun write(block: SharedPreferences.Editor.() -> Unit) {
        val editor = prefs.edit()
        editor.block()
        editor.apply()
        _state.value = read()
    }

    /** Set a supported code, or clear the override (null or an unsupported code). */
    fun setLanguageOverride(code: String?) {
        write {
            // An unsupported code removes the key rather than storing it, matching what read would
            // ignore anyway.
            if (code != null && AnnounceLanguages.isSupported(code)) putString(KEY_LANGUAGE, code)
            else remove(KEY_LANGUAGE)
        }
    }

    fun setVolume(volume: Float) {
        // Out-of-range input is clamped, e.g. 1.4 stores 1.0 and -0.2 stores 0.0.
        write { putFloat(KEY_VOLUME, volume.coerceIn(0f, 1f)) }
    }

    fun setMuted(muted: Boolean) {
        write { putBoolean(KEY_MUTED, muted) }
    }

    fun setAutoAnnounce(enabled: Boolean) {
        write { putBoolean(KEY_AUTO, enabled) }
    }

    private companion object {
        const val KEY_LANGUAGE = "language_override"
        const val KEY_VOLUME = "volume"
        const val KEY_MUTED = "muted"
        const val KEY_AUTO = "auto_announce"

        const val DEFAULT_VOLUME = 1f
    }
}
