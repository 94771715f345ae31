package com.welromex.dbs.mobile.domain

/**
 * Order lifecycle as the server names it; [name] is the exact value sent in status updates.
 */
enum class OrderStatus {
    PLACED,
    ACCEPTED,
    PREPARING,
    READY,
    PICKED_UP,
    CANCELLED,
    ;

    companion object {
        /** The status named [value], or null for a value this build does not know. */
        fun fromOrNull(value: String): OrderStatus? = entries.firstOrNull { it.name == value }
    }
}
