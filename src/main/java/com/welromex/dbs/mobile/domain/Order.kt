package com.welromex.dbs.mobile.domain

import com.welromex.dbs.mobile.data.network.OrderDto
import java.time.Duration
import java.time.Instant

/**
 * A typed order, the working representation behind the DTOs.
 */
data class Order(
    val id: String,
    val orderNumber: Int,
    val status: OrderStatus,
    val paymentStatus: String,
    val customerName: String,
    val tableLabel: String?,
    val note: String?,
    val placedAt: Instant,
    val items: List<OrderItem>,
) {
    /** Wall-clock age of the ticket at `now`. */
    fun elapsed(now: Instant = Instant.now()): Duration = Duration.between(placedAt, now)

    /**
     * Lets a list of DTOs be mapped with mapNotNull, skipping bad rows without aborting the whole
     * refresh.
     */
    companion object {
        /**
         * Non-throwing build. Returns null when the status is unrecognized or the
         * timestamp won't parse.
         */
        fun fromOrNull(dto: OrderDto): Order? {
            // An unknown status drops the whole order rather than guessing a lane.
            val status = OrderStatus.fromOrNull(dto.status) ?: return null
            // Any parse failure, including a non-ISO-8601 timestamp, yields null instead of
            // throwing to the caller.
            val placedAt = try {
                Instant.parse(dto.placedAt)
            } catch (_: Throwable) {
                return null
            }
            return Order(
                id = dto.id,
                orderNumber = dto.orderNumber,
                status = status,
                paymentStatus = dto.paymentStatus,
                customerName = dto.customerName,
                tableLabel = dto.tableLabel,
                note = dto.note,
                placedAt = placedAt,
                items = dto.items.map { OrderItem(it.id, it.name, it.quantity, it.variantName, it.note, it.addOns) },
            )
        }
    }
}

/** First whitespace-separated token of a full name ("Ada Lovelace" -> "Ada"). */
fun firstName(fullName: String): String {
    val trimmed = fullName.trim()
    // Falls back to the trimmed input, so a blank name returns "".
    return trimmed.split(Regex("\\s+")).firstOrNull { it.isNotEmpty() } ?: trimmed
}

/** Two-letter initials: first+last for multi-word names, the name's first two chars otherwise. */
fun initialsOf(fullName: String): String {
    val parts = fullName.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    return when {
        // Blank or whitespace-only names show "?" rather than an empty badge.
        parts.isEmpty() -> "?"
        // A single word gives up to two chars: "ada" -> "AD", "A" -> "A".
        parts.size == 1 -> parts[0].take(2).uppercase()
        else -> (parts.first().take(1) + parts.last().take(1)).uppercase()
    }
}
