/*
 * Backs the settings screen by keeping one SettingsUiState flow and passing four repository flows
 * through unchanged. Construction launches a settings refresh, two collectors fed from the orders
 * connection and the announcement preferences, and a voice probe, all in viewModelScope. Each
 * action writes a copy of the current state with a few fields changed. Async actions set a busy
 * flag before launching and clear it when the work finishes, and the two test actions return early
 * while their flag is set. Sign-out stops all audio before the auth repository is called.
 */
package com.welromex.dbs.mobile.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welromex.dbs.mobile.data.BoardPreference
import com.welromex.dbs.mobile.data.DisplayPreferences
import com.welromex.dbs.mobile.data.audio.AlertSound
import com.welromex.dbs.mobile.data.audio.AnnounceLanguages
import com.welromex.dbs.mobile.data.audio.AnnouncementPreferences
import com.welromex.dbs.mobile.data.audio.AnnouncementService
import com.welromex.dbs.mobile.data.audio.SoundStatus
import com.welromex.dbs.mobile.data.repo.AuthRepository
import com.welromex.dbs.mobile.data.repo.AuthState
import com.welromex.dbs.mobile.data.repo.OrdersRepository
import com.welromex.dbs.mobile.data.repo.RestaurantFlags
import com.welromex.dbs.mobile.data.repo.RestaurantSessionRepository
import com.welromex.dbs.mobile.data.repo.SettingsRepository
import com.welromex.dbs.mobile.domain.TextScale
import com.welromex.dbs.mobile.ui.shell.Destination
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Settings screen state: how long the kitchen alert rings for, the device's
 * alert sound and announcement preferences, text size, and sign-out.
 */
class SettingsViewModel(
    private val authRepository: AuthRepository,
    private val settingsRepository: SettingsRepository,
    private val displayPreferences: DisplayPreferences,
    private val ordersRepository: OrdersRepository,
    private val announcementPreferences: AnnouncementPreferences,
    private val alertSound: AlertSound,
    private val announcementService: AnnouncementService,
    private val boardPreference: BoardPreference,
    private val restaurantSessionRepository: RestaurantSessionRepository,
) : ViewModel() {

    /**
     * These four flows are the repositories' own StateFlows, exposed directly so the screen sees
     * their updates without this class copying them.
     */
    val authState: StateFlow<AuthState> = authRepository.state

    val textScale: StateFlow<TextScale> = displayPreferences.scale

    val board: StateFlow<Destination> = boardPreference.board

    val restaurantFlags: StateFlow<RestaurantFlags?> = restaurantSessionRepository.flags

    /**
     * Seeded with the preferences' current value so the announcement section has data before the
     * preferences collector first emits.
     */
    internal val _uiState = MutableStateFlow(
        SettingsUiState(announcement = announcementPreferences.current),
    )
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    /**
     * The four steps only launch coroutines, so none waits for another; loadVoices runs here and
     * again at the end of refresh.
     */
    init {
        refresh()
        observeConnection()
        observePreferences()
        loadVoices()
    }

    /** Mirrors the orders store's connection state into this screen's state. */
    private fun observeConnection() {
        viewModelScope.launch {
            ordersRepository.connectionState.collect(ConnectionStateCollector(this@SettingsViewModel))
        }
    }

    /** Mirrors the announcement preferences into this screen's state. */
    private fun observePreferences() {
        viewModelScope.launch {
            announcementPreferences.state.collect(AnnouncementSettingsCollector(this@SettingsViewModel))
        }
    }

    /** Probes voice availability for every supported announcement language. */
    private fun loadVoices() {
        viewModelScope.launch {
            // Replaces the whole list with one row per supported code, in the order
            // AnnounceLanguages.SUPPORTED gives them.
            _uiState.value = _uiState.value.copy(
                languages = AnnounceLanguages.SUPPORTED.map { code ->
                    LanguageRow(
                        code = code,
                        label = AnnounceLanguages.labelFor(code),
                        availability = announcementService.voiceAvailability(code),
                    )
                },
            )
        }
    }

    /**
     * Reloads the audio settings and the restaurant's announce languages, then
     * re-probes voice availability and refreshes the restaurant flags.
     */
    fun refresh() {
        viewModelScope.launch {
            // Success stores the loaded audio settings and stamps a local sync time; with the
            // pattern h:mm a, 14:05 shows as 2:05 PM in an English locale. Failure keeps the
            // earlier audio and sets an error, using the fixed text when the exception has no
            // message.
            settingsRepository.loadAudioSettings()
                .onSuccess { audio ->
                    _uiState.value = _uiState.value.copy(
                        audio = audio,
                        lastSyncLabel = LocalTime.now().format(DateTimeFormatter.ofPattern("h:mm a")),
                    )
                }.onFailure { throwable ->
                    _uiState.value = _uiState.value.copy(
                        error = throwable.message ?: "Couldn't load settings. Check your connection.",
                    )
                }
            // Runs whether or not the load succeeded, reading whatever audio the orders repository
            // holds now; that value may be null, and sanitise receives it as is.
            _uiState.value = _uiState.value.copy(
                restaurantLanguages = AnnounceLanguages.sanitise(ordersRepository.audio.value?.announceLanguages),
            )
            // Voices are probed again after the restaurant languages are refreshed, then the
            // restaurant flags are refreshed last.
            loadVoices()
            restaurantSessionRepository.refreshOnce()
        }
    }

    fun setRingSeconds(seconds: Int) {
        // Set before launching so the control shows saving at once. Both result branches clear it,
        // and on success the audio returned by the repository replaces the old settings.
        _uiState.value = _uiState.value.copy(isSavingRing = true)
        viewModelScope.launch {
            settingsRepository.setRingSeconds(seconds)
                .onSuccess { audio ->
                    _uiState.value = _uiState.value.copy(audio = audio, isSavingRing = false)
                }
                .onFailure { throwable ->
                    _uiState.value = _uiState.value.copy(
                        isSavingRing = false,
                        error = throwable.message ?: "Couldn't save the ring duration. Try again.",
                    )
                }
        }
    }

    /** Mutes or unmutes the alert sound. */
    fun setMuted(muted: Boolean) {
        alertSound.setMuted(muted)
        // A changed preference supersedes a stale one-shot status line.
        _uiState.value = _uiState.value.copy(soundOutcome = null)
    }

    /** Sets the announcement volume. */
    fun setVolume(volume: Float) {
        // Only the preference is written here; uiState.announcement is left to the preferences
        // flow collected in observePreferences.
        announcementPreferences.setVolume(volume)
    }

    /**
     * Plays the kitchen alert cue once and reports the [SoundStatus]; muted and
     * unavailable are reported separately, never as a played cue.
     */
    fun testSound() {
        // The flag is set synchronously below, so a second tap before the coroutine starts returns
        // here.
        if (_uiState.value.isTestingSound) return
        _uiState.value = _uiState.value.copy(isTestingSound = true, soundOutcome = null)
        viewModelScope.launch {
            // Read inside the coroutine from the latest state; it is null until audio settings
            // have loaded, and is passed to the test unchanged.
            val url = _uiState.value.audio?.kitchenOrderAudioUrl
            // The when covers all three statuses, and only ON yields spoke = true.
            val outcome = when (alertSound.test(url)) {
                SoundStatus.ON -> TestOutcome("Sound played — this device is ready", spoke = true)
                SoundStatus.MUTED -> TestOutcome("Sound is muted on this device", spoke = false)
                SoundStatus.UNAVAILABLE -> TestOutcome("Sound unavailable — check the device volume", spoke = false)
            }
            _uiState.value = _uiState.value.copy(isTestingSound = false, soundOutcome = outcome)
        }
    }

    /**
     * Sets or clears the device's language override.
     * Clears the stale test outcome too: a test done in the old language must
     * not read as a result of the one just selected.
     */
    fun setLanguageOverride(code: String?) {
        announcementPreferences.setLanguageOverride(code)
        _uiState.value = _uiState.value.copy(announcementOutcome = null)
    }

    fun testAnnouncement() {
        if (_uiState.value.isTestingAnnouncement) return
        // The override, else the restaurant's first language, else English.
        val language = announcementPreferences.current.languageOverride
            ?: _uiState.value.restaurantLanguages.firstOrNull()
            ?: AnnounceLanguages.DEFAULT
        _uiState.value = _uiState.value.copy(isTestingAnnouncement = true, announcementOutcome = null)
        viewModelScope.launch {
            // The outcome text and its spoke flag both come from the service's result.
            val result = announcementService.testAnnouncement(language)
            _uiState.value = _uiState.value.copy(
                isTestingAnnouncement = false,
                announcementOutcome = TestOutcome(result.describe(), spoke = result.spoke),
            )
        }
    }

    /**
     * Clears only the error, leaving busy flags and test outcomes as they are.
     */
    fun dismissError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    fun setTextScale(scale: TextScale) {
        displayPreferences.setScale(scale)
    }

    fun logout() {
        // Set before launching so the screen reflects sign-out at once. The order inside the
        // coroutine means the alert and any queued announcements are stopped before
        // authRepository.logout runs.
        _uiState.value = _uiState.value.copy(isLoggingOut = true)
        viewModelScope.launch {
            // Silence any alert or announcement before signing out.
            alertSound.stop()
            announcementService.cancelAll()
            authRepository.logout()
        }
    }

    companion object {
        /**
         * Each dependency is passed through by name, so every view model this factory builds
         * shares the same instances.
         */
        fun factory(
            authRepository: AuthRepository,
            settingsRepository: SettingsRepository,
            displayPreferences: DisplayPreferences,
            ordersRepository: OrdersRepository,
            announcementPreferences: AnnouncementPreferences,
            alertSound: AlertSound,
            announcementService: AnnouncementService,
            boardPreference: BoardPreference,
            restaurantSessionRepository: RestaurantSessionRepository,
        ): ViewModelProvider.Factory = viewModelFactory {
            // The initializer runs when the ViewModelProvider needs a new instance, not when the
            // factory itself is built.
            initializer {
                SettingsViewModel(
                    authRepository = authRepository,
                    settingsRepository = settingsRepository,
                    displayPreferences = displayPreferences,
                    ordersRepository = ordersRepository,
                    announcementPreferences = announcementPreferences,
                    alertSound = alertSound,
                    announcementService = announcementService,
                    boardPreference = boardPreference,
                    restaurantSessionRepository = restaurantSessionRepository,
                )
            }
        }
    }
}
