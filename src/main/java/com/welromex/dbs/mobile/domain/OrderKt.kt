@file:JvmName("OrderKt")

package com.welromex.dbs.mobile.domain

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
