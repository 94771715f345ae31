package com.welromex.dbs.mobile.domain

import java.time.Instant

/** Wait-time urgency of a ticket, from its wall-clock age. */
fun urgencyOf(order: Order, now: Instant = Instant.now()): TicketUrgency {
    // toMinutes truncates, so 19m59s is still WARN and 9m59s still NORMAL.
    val minutes = order.elapsed(now).toMinutes()
    return when {
        minutes >= DisplayRules.LATE_AFTER_MINUTES -> TicketUrgency.LATE
        minutes >= DisplayRules.WARN_AFTER_MINUTES -> TicketUrgency.WARN
        else -> TicketUrgency.NORMAL
    }
}

/** Pickup-lane split: in-the-kitchen before done, ready ascending by number. */
fun pickupLanesOf(orders: List<Order>): PickupLanes = PickupLanes(
    pending = orders.filter { it.status == OrderStatus.ACCEPTED || it.status == OrderStatus.PREPARING },
    ready = orders.filter { it.status == OrderStatus.READY }.sortedBy { it.orderNumber },
)

/** Kitchen-lane split: Cooking (accepted+preparing) and Ready - every open order, FIFO by arrival. */
fun kitchenLanesOf(orders: List<Order>): KitchenLanes {
    // Sorting before filtering keeps both lanes oldest-first; a ticket placed at 12:00 precedes
    // one at 12:05.
    val chronological = orders.sortedBy { it.placedAt }
    return KitchenLanes(
        cooking = chronological.filter { it.status == OrderStatus.ACCEPTED || it.status == OrderStatus.PREPARING },
        ready = chronological.filter { it.status == OrderStatus.READY },
    )
}

/** Open kitchen tickets oldest-first. */
fun kitchenQueueOf(orders: List<Order>): List<Order> {
    val lanes = kitchenLanesOf(orders)
    // Re-sort because concatenation puts every ready ticket after every cooking one regardless of
    // age.
    return (lanes.cooking + lanes.ready).sortedBy { it.placedAt }
}

/** The meal period a local hour (0-23) falls in. */
fun mealPeriodOf(hour: Int): MealPeriod = when (hour) {
    in 5..10 -> MealPeriod.BREAKFAST
    in 11..15 -> MealPeriod.LUNCH
    in 16..21 -> MealPeriod.DINNER
    else -> MealPeriod.LATE_NIGHT
}

/** How many `placed` (not yet accepted) orders the order list holds. */
fun awaitingAcceptanceCount(orders: List<Order>): Int =
    orders.count { it.status == OrderStatus.PLACED }

/** The single forward kitchen advance for a status, or null if it has none. */
fun nextKitchenStatus(status: OrderStatus): OrderStatus? = when (status) {
    // Only ACCEPTED and PREPARING advance; READY and all other statuses return null, so no button
    // should offer a step.
    OrderStatus.ACCEPTED -> OrderStatus.PREPARING
    OrderStatus.PREPARING -> OrderStatus.READY
    else -> null
}
