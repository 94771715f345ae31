package com.welromex.dbs.mobile.ui.pickup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welromex.dbs.mobile.data.audio.AnnouncementService
import com.welromex.dbs.mobile.data.repo.OrdersRepository
import com.welromex.dbs.mobile.data.repo.SettingsRepository
import com.welromex.dbs.mobile.domain.DisplayRules
import com.welromex.dbs.mobile.domain.Order
import com.welromex.dbs.mobile.domain.OrderStatus
import com.welromex.dbs.mobile.domain.pickupLanesOf
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Pickup board: order lanes, ready announcements and mark picked up. */
class PickupViewModel(
    private val ordersRepository: OrdersRepository,
    private val settingsRepository: SettingsRepository,
    private val announcementService: AnnouncementService,
) : ViewModel() {
    /**
     * Order numbers currently highlighted as newly ready; filled by flash and emptied in one step
     * when its timer ends.
     */
    private val _justReady = MutableStateFlow<Set<Int>>(emptySet())
    private val _isLoading = MutableStateFlow(true)
    private val _actionError = MutableStateFlow<String?>(null)

    /**
     * Rebuilds the whole state whenever any of the five sources emits; WhileSubscribed(5_000)
     * keeps the upstream alive 5 seconds after the last collector leaves, and the default
     * PickupUiState is shown until the first combination.
     */
    val uiState: StateFlow<PickupUiState> = combine(
        ordersRepository.orders,
        ordersRepository.connectionState,
        _justReady,
        _isLoading,
        _actionError,
    ) { orders, connection, justReady, isLoading, error ->
        PickupUiState(
            lanes = pickupLanesOf(orders),
            connectionState = connection,
            justReadyOrderNumbers = justReady,
            isLoading = isLoading,
            actionError = error,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PickupUiState())

    /**
     * Null means no baseline yet, which differs from an empty set: an empty baseline still lets
     * the next ready order be announced.
     */
    private var previousReadyIds: Set<String>? = null
    private var flashJob: Job? = null
    /**
     * Set only by the init load; orders that turn ready before that load succeeds are announced
     * with a null track, and a failed load leaves it null.
     */
    private var waitingTrackAudioUrl: String? = null

    init {
        viewModelScope.launch { settingsRepository.loadAudioSettings().onSuccess { waitingTrackAudioUrl = it.waitingTrackAudioUrl } }
        observeReadyArrivals()
    }

    /**
     * Drops any queued announcements once this ViewModel is destroyed, before the base cleanup
     * runs.
     */
    override fun onCleared() { announcementService.cancelAll(); super.onCleared() }

    private fun observeReadyArrivals() {
        viewModelScope.launch {
            // Until the repository's first refresh lands (its audio turns non-null), orders holds
            // only its empty starting value, which is no snapshot: wait for it, so the first real
            // one (empty or not) is the baseline and ends loading.
            ordersRepository.audio.first { it != null }
            ordersRepository.orders.collect { orders ->
                _isLoading.value = false
                val lanes = pickupLanesOf(orders)
                val ready = lanes.ready
                val currentReadyIds = ready.map { it.id }.toSet()
                val prior = previousReadyIds
                // Stored before the baseline check so the first snapshot becomes the comparison
                // point for the next one.
                previousReadyIds = currentReadyIds
                // First load establishes the baseline — don't announce orders already ready.
                if (prior == null) return@collect
                // Only ids new to the ready lane count: prior {a, b} and current {b, c} give just
                // c, and a leaving the lane triggers nothing.
                val arrived = ready.filter { it.id !in prior }
                if (arrived.isEmpty()) return@collect

                flash(arrived.map { it.orderNumber }.toSet())
                // Read at arrival time, so the languages follow the repository's latest audio
                // settings.
                val audio = ordersRepository.audio.value
                val languages = audio?.announceLanguages
                arrived.forEach { order ->
                    announcementService.announceReady(
                        order.orderNumber, order.customerName, languages, waitingTrackAudioUrl,
                    )
                }
            }
        }
    }

    /** UI-only highlight; does not affect audio. Clears itself after a short delay. */
    private fun flash(orderNumbers: Set<Int>) {
        // Restarting the timer means overlapping arrivals share one window: 12 flashes, 15 arrives
        // before the delay ends, the set becomes {12, 15} and both clear together after a full
        // READY_FLASH_MS from 15.
        flashJob?.cancel()
        _justReady.value = _justReady.value + orderNumbers
        flashJob = viewModelScope.launch {
            delay(DisplayRules.READY_FLASH_MS); _justReady.value = emptySet()
        }
    }

    /**
     * Both calls only forward to the repository's consumer count, so each startPolling needs one
     * matching stopPolling.
     */
    fun startPolling() = ordersRepository.addConsumer()
    fun stopPolling() = ordersRepository.removeConsumer()

    fun markPickedUp(order: Order) {
        // Cancelled before the status request, so the announcement stops even if the update later
        // fails.
        announcementService.cancelOrder(order.orderNumber)
        viewModelScope.launch {
            // Nothing here edits the board on success; it changes only when
            // ordersRepository.orders emits again.
            ordersRepository.updateStatus(order.id, OrderStatus.PICKED_UP)
                .onFailure { _actionError.value = it.message ?: "Couldn't mark this order picked up. Try again." }
        }
    }

    /**
     * Setting null makes the combined state carry no actionError on its next emission.
     */
    fun dismissError() { _actionError.value = null }

    companion object {
        fun factory(
            ordersRepository: OrdersRepository,
            settingsRepository: SettingsRepository,
            announcementService: AnnouncementService,
        ): ViewModelProvider.Factory = viewModelFactory {
            // Lets the provider build the ViewModel with these injected dependencies, since it has
            // no no-arg constructor.
            initializer { PickupViewModel(ordersRepository, settingsRepository, announcementService) }
        }
    }
}
