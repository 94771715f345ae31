package com.welromex.dbs.mobile.domain

/** How long a ticket has waited: NORMAL, then WARN, then LATE (see [DisplayRules]). */
enum class TicketUrgency {
    NORMAL,
    WARN,
    LATE,
}
