package com.welromex.dbs.mobile.data.repo

import com.welromex.dbs.mobile.data.network.OrderStatusUpdateRequest
import com.welromex.dbs.mobile.data.network.OrdersResponse
import com.welromex.dbs.mobile.data.network.RestaurantApi
import com.welromex.dbs.mobile.data.ws.WsClient
import com.welromex.dbs.mobile.domain.DisplayRules
import com.welromex.dbs.mobile.domain.Order
import com.welromex.dbs.mobile.domain.OrderStatus
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

/**
 * Single app-scoped repository over [RestaurantApi].
 *
 * Realtime strategy: a WebSocket nudge ([WsClient.events]) triggers a [refreshOnce]. WS
 * disconnects and non-403 refresh failures count as consecutive failures; at 3 or more we
 * mark [ConnectionState.RECONNECTING]. Once a refresh succeeds we mark
 * [ConnectionState.CONNECTED] and reset the failure counter. A 403 (forbidden) marks the
 * realtime path as [ConnectionState.DISABLED].
 *
 * Ref-counted driver: each [addConsumer] / [removeConsumer] tracks active screens; the
 * WS subscription + nudge collector start on the first add and stop on the last remove.
 */
class OrdersRepository(
    private val api: RestaurantApi,
    private val wsClient: WsClient,
    private val appScope: CoroutineScope,
) {
    private val _orders = MutableStateFlow<List<Order>>(emptyList())
    val orders: StateFlow<List<Order>> = _orders.asStateFlow()

    /**
     * Starts CONNECTED before any refresh has run.
     */
    private val _connectionState = MutableStateFlow(ConnectionState.CONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private val _audio = MutableStateFlow<OrdersAudio?>(null)
    val audio: StateFlow<OrdersAudio?> = _audio.asStateFlow()

    private val refreshMutex = Mutex()
    private var consecutiveFailures = 0

    private var consumerCount = 0
    private var eventsJob: Job? = null
    private var disconnectsJob: Job? = null

    /** Start consuming WS nudges — first consumer subscribes; subsequent consumers ref-count. */
    @Synchronized
    fun addConsumer() {
        consumerCount += 1
        // Only the first consumer starts the collectors and the WS consumer; later calls just
        // raise the count that removeConsumer must bring back to zero.
        if (eventsJob != null) return
        wsClient.addConsumer()
        eventsJob = appScope.launch {
            wsClient.events.collect { refreshOnce() }
        }
        disconnectsJob = appScope.launch {
            wsClient.disconnects.collect { onWsDisconnected() }
        }
    }

    /** Stop consuming — last consumer out cancels the collectors and releases the WS consumer. */
    @Synchronized
    fun removeConsumer() {
        // Clamped at zero so an unmatched remove cannot push the count negative and make the next
        // add skip starting the collectors.
        consumerCount = (consumerCount - 1).coerceAtLeast(0)
        if (consumerCount > 0) return
        eventsJob?.cancel()
        eventsJob = null
        disconnectsJob?.cancel()
        disconnectsJob = null
        wsClient.removeConsumer()
    }

    private suspend fun onWsDisconnected() {
        refreshMutex.withLock {
            // Once DISABLED, a disconnect is not counted, so a later disconnect cannot move the
            // state to RECONNECTING; only a successful refresh leaves DISABLED.
            if (_connectionState.value == ConnectionState.DISABLED) return
            consecutiveFailures += 1
            if (consecutiveFailures >= DisplayRules.CONSECUTIVE_FAILURE_THRESHOLD) {
                _connectionState.value = ConnectionState.RECONNECTING
            }
        }
    }

    /** One shared refresh path used by WS nudges and status updates. */
    suspend fun refreshOnce(): Result<OrdersResponse> = refreshMutex.withLock {
        // runCatching also catches CancellationException; onFailure rethrows it, so a cancelled
        // refresh is not counted as a failure.
        val result = runCatching { api.orders() }
        result.onSuccess { resp ->
            _orders.value = resp.orders.mapNotNull { Order.fromOrNull(it) }
            _audio.value = OrdersAudio(
                kitchenOrderAudioUrl = resp.kitchenOrderAudioUrl,
                restaurantOrderAudioUrl = resp.restaurantOrderAudioUrl,
                kitchenOrderRingSeconds = resp.kitchenOrderRingSeconds,
                announceLanguages = resp.announceLanguages,
            )
            // Resetting here means three failures must be consecutive: with two failures then a
            // success, the next failure leaves the count at 1.
            consecutiveFailures = 0
            _connectionState.value = ConnectionState.CONNECTED
        }.onFailure { ex ->
            if (ex is CancellationException) throw ex
            if (ex is HttpException && ex.code() == 403) {
                // A 403 clears the counter, so after it only fresh failures count toward
                // RECONNECTING.
                consecutiveFailures = 0
                _connectionState.value = ConnectionState.DISABLED
                return@onFailure
            }
            consecutiveFailures += 1
            if (consecutiveFailures >= DisplayRules.CONSECUTIVE_FAILURE_THRESHOLD) {
                _connectionState.value = ConnectionState.RECONNECTING
            }
        }
        result
    }

    suspend fun updateStatus(orderId: String, status: OrderStatus, cancelReason: String? = null): Result<Unit> =
        runCatching {
            api.updateOrderStatus(orderId, OrderStatusUpdateRequest(status = status.name, cancelReason = cancelReason))
            // The refresh result is ignored: a failed refresh after a successful update still
            // returns success; only a throwing update call yields failure.
            refreshOnce()
            Unit
        }
}
