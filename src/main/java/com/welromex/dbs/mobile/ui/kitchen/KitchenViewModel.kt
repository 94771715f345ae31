package com.welromex.dbs.mobile.ui.kitchen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welromex.dbs.mobile.data.audio.AlertSound
import com.welromex.dbs.mobile.data.repo.OrdersRepository
import com.welromex.dbs.mobile.domain.DisplayRules
import com.welromex.dbs.mobile.domain.Order
import com.welromex.dbs.mobile.domain.OrderStatus
import com.welromex.dbs.mobile.domain.awaitingAcceptanceCount
import com.welromex.dbs.mobile.domain.kitchenLanesOf
import com.welromex.dbs.mobile.domain.kitchenQueueOf
import com.welromex.dbs.mobile.domain.nextKitchenStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel for the Kitchen screen. Bridges the [OrdersRepository] to the UI:
 *   - Polling lifecycle. Adds/removes a consumer on the shared repo.
 *   - Queue derivation. The order snapshot is reduced to the Kitchen-actionable queue.
 *   - Selected order. The single Current Order the card shows. Defaults to the first
 *     order in the queue when nothing valid is selected.
 *   - Alert sound. Rings when a new order arrives in the cooking lanes (detected by diffing
 *     successive snapshots), using the repository's kitchen audio url and ring duration.
 *     Stops on advance/cancel or when silenced.
 *   - Awaiting count. How many orders sit awaiting acceptance —
 *     surfaced via [KitchenUiState.awaitingAcceptance].
 */
class KitchenViewModel(
    private val ordersRepository: OrdersRepository,
    private val alertSound: AlertSound,
) : ViewModel() {

    private val _selectedOrderId = MutableStateFlow<String?>(null)
    private val _actionError = MutableStateFlow<String?>(null)
    private val _isLoading = MutableStateFlow(true)

    /** Wall-clock reading once a second, so ticket ages keep counting between snapshots. */
    private val clockTick = flow {
        while (true) {
            emit(System.currentTimeMillis())
            delay(1_000)
        }
    }

    /**
     * The cooking-lane order ids from the previous snapshot, used to spot arrivals.
     * `null` until the first snapshot lands, so what's already on screen
     * when the kitchen opens isn't treated as a fresh arrival and doesn't ring.
     */
    private var previousCookingIds: Set<String>? = null

    /** Orders the kitchen advanced itself, so their lane move isn't rung as an arrival. */
    private val selfAdvancedIds: MutableSet<String> = mutableSetOf()

    /**
     * The orders the alert is currently ringing for. Set on arrival and kept while any of them
     * is still Accepted in the snapshot; cleared when none is, or when the kitchen advances,
     * cancels or silences.
     */
    private val ringingForIds: MutableSet<String> = mutableSetOf()

    /** UI state derived from the orders, connection, selection, errors, clock and mute state. */
    val uiState: StateFlow<KitchenUiState> = combine(
        ordersRepository.orders,
        ordersRepository.connectionState,
        combine(_selectedOrderId, _actionError) { selected, error -> selected to error },
        combine(clockTick, _isLoading) { tick, loading -> tick to loading },
        alertSound.isMuted,
    ) { orders, connection, sel, clock, muted ->
        val (selectedId, actionError) = sel
        // The clock tick and loading flag are paired, and so are selection and error, because this
        // combine takes five flows.
        val (now, isLoading) = clock
        val queue = kitchenQueueOf(orders)
        // Keep the selection while it is still in the queue; otherwise fall back to the
        // first order in the queue.
        val resolvedSelection = when {
            // A selection that has left the queue is not cleared from the flow; it just stops
            // resolving, and comes back into effect if that order returns to the queue.
            selectedId != null && queue.any { it.id == selectedId } -> selectedId
            else -> queue.firstOrNull()?.id
        }
        KitchenUiState(
            queue = queue,
            isLoading = isLoading,
            selectedOrderId = resolvedSelection,
            connectionState = connection,
            actionError = actionError,
            nowMillis = now,
            awaitingAcceptance = awaitingAcceptanceCount(orders),
            isMuted = muted,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), KitchenUiState())

    init {
        // Collection runs for the ViewModel's lifetime, independent of whether the UI subscribes
        // to uiState.
        observeArrivals()
    }

    /** Spot genuinely new cooking-lane orders by diffing successive snapshots, and ring for them. */
    private fun observeArrivals() {
        viewModelScope.launch {
            // Until the repository's first refresh lands (its audio turns non-null), orders holds
            // only its empty starting value, which is no snapshot: wait for it, so the first real
            // one (empty or not) is the baseline and ends loading.
            ordersRepository.audio.first { it != null }
            ordersRepository.orders.collect { orders ->
                _isLoading.value = false
                val currentCooking = kitchenLanesOf(orders).cooking.map { it.id }.toSet()
                // Read before overwriting, so the diff below compares against the prior snapshot
                // and not the current one.
                val previous = previousCookingIds
                previousCookingIds = currentCooking
                // First snapshot: just record the baseline. What's already on screen when the
                // kitchen opens isn't a fresh arrival, so it doesn't ring. Drop any self-advanced
                // ids that have left the lanes.
                if (previous == null) {
                    selfAdvancedIds.retainAll(currentCooking)
                    return@collect
                }
                // Orders the kitchen moved itself are excluded, so only lane moves it didn't cause
                // ring. Example: previous {a}, current {a,b,c}, self-advanced {c} gives new ids
                // {b}.
                val newIds = currentCooking - previous - selfAdvancedIds
                if (newIds.isNotEmpty()) {
                    // A genuinely new order: ring with the configured kitchen sound.
                    val audio = ordersRepository.audio.value
                    // A fresh arrival replaces the ringing set rather than extending it, so the
                    // alert then tracks only the latest arrivals.
                    ringingForIds.clear()
                    ringingForIds.addAll(newIds)
                    // When the repository has no audio config yet, the url is null and the ring
                    // lasts 30 seconds.
                    alertSound.ring(audio?.kitchenOrderAudioUrl, audio?.kitchenOrderRingSeconds ?: DisplayRules.DEFAULT_RING_SECONDS)
                } else if (ringingForIds.isNotEmpty()) {
                    // Stop once none of the ringing orders is still Accepted in the raw snapshot,
                    // rather than checking `currentCooking`.
                    val stillActive = ringingForIds.any { id ->
                        orders.any { it.id == id && it.status == OrderStatus.ACCEPTED }
                    }
                    // The ring stops once every order it rang for has left Accepted, including
                    // when one disappears from the snapshot entirely.
                    if (!stillActive) {
                        ringingForIds.clear()
                        alertSound.stop()
                    }
                }
                // Drop self-advanced ids that have left the cooking lanes.
                selfAdvancedIds.retainAll(currentCooking)
            }
        }
    }

    /** Activate the orders polling session. */
    fun startPolling() {
        // Each call must be matched by a later stopPolling, since the repository is shared by
        // several consumers.
        ordersRepository.addConsumer()
    }

    /** Deactivate the orders polling session. */
    fun stopPolling() {
        ordersRepository.removeConsumer()
    }

    /** Select what the card shows. Pass null to clear. */
    fun select(orderId: String?) {
        _selectedOrderId.value = orderId
    }

    /** Manual one-tap advance to the next status in the kitchen-owned chain. */
    fun advance(order: Order) {
        // Statuses with no next kitchen step make this a no-op: nothing is recorded, stopped or
        // sent.
        val next = nextKitchenStatus(order.status) ?: return
        // The kitchen driving this order itself — note it so the alert doesn't fire
        // for its own lane move, and stop any ring in progress.
        selfAdvancedIds.add(order.id)
        ringingForIds.clear()
        alertSound.stop()
        viewModelScope.launch {
            ordersRepository.updateStatus(order.id, next).onFailure {
                // On failure the id is dropped again, so a later genuine arrival of this order can
                // still ring.
                selfAdvancedIds.remove(order.id)
                _actionError.value = it.message ?: "Couldn't update this order. Try again."
            }
        }
    }

    /** Cancel an order with an optional reason. */
    fun cancel(order: Order, reason: String?) {
        // The ring stops immediately, even if the cancel request later fails.
        ringingForIds.clear()
        alertSound.stop()
        viewModelScope.launch {
            ordersRepository.updateStatus(order.id, OrderStatus.CANCELLED, reason).onFailure {
                _actionError.value = it.message ?: "Couldn't cancel this order. Try again."
            }
        }
    }

    /** Stop the alert that's playing now; a fresh new order rings again on its arrival. */
    fun silenceAlert() {
        // Clearing the set means the next snapshot won't restart the ring; only new ids will.
        ringingForIds.clear()
        alertSound.stop()
    }

    /** Dismiss the action-error banner. */
    fun dismissError() {
        _actionError.value = null
    }

    override fun onCleared() {
        // Stops the sound so the alert doesn't outlive this screen's ViewModel.
        ringingForIds.clear()
        alertSound.stop()
        super.onCleared()
    }

    companion object {
        /** Factory that builds the ViewModel from the given dependencies. */
        fun factory(
            ordersRepository: OrdersRepository,
            alertSound: AlertSound,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer { KitchenViewModel(ordersRepository, alertSound) }
        }
    }
}
