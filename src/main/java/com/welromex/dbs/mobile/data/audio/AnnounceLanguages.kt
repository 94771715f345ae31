package com.welromex.dbs.mobile.data.audio

import java.util.Locale

/**
 * The languages the calling announcement can be spoken in.
 *
 * Each language code maps to a specific BCP-47 locale used to select the voice.
 */
object AnnounceLanguages {

    /** Language used when the user has never chosen an explicit default. */
    const val DEFAULT = "en"

    /** Every language the app exposes, in display order: English first, then the
     *  Indic set. */
    private val BCP47: Map<String, String> = mapOf(
        "en" to "en-IN",
        "hi" to "hi-IN",
        "gu" to "gu-IN",
        "bn" to "bn-IN",
        "ta" to "ta-IN",
        "te" to "te-IN",
        "kn" to "kn-IN",
        "ml" to "ml-IN",
        "mr" to "mr-IN",
        "pa" to "pa-IN",
        "od" to "or-IN",
    )

    /**
     * Must keep the same keys as BCP47; a code missing here falls back to its upper-cased form,
     * such as "OD".
     */
    private val LABELS: Map<String, String> = mapOf(
        "en" to "English",
        "hi" to "Hindi",
        "gu" to "Gujarati",
        "bn" to "Bengali",
        "ta" to "Tamil",
        "te" to "Telugu",
        "kn" to "Kannada",
        "ml" to "Malayalam",
        "mr" to "Marathi",
        "pa" to "Punjabi",
        "od" to "Odia",
    )

    /**
     * Follows the map's insertion order, so the settings list shows English first.
     */
    val SUPPORTED: List<String> = BCP47.keys.toList()

    fun isSupported(code: String) = code in BCP47

    /** The BCP-47 locale used to select a specific voice for the spoken text. */
    fun localeFor(code: String): Locale? = BCP47[code]?.let { Locale.forLanguageTag(it) }

    /** The raw BCP-47 tag. */
    fun tagFor(code: String): String? = BCP47[code]

    /** Human label ("Hindi", "Gujarati", …), or the upper-cased code if unknown. */
    fun labelFor(code: String): String = LABELS[code] ?: code.uppercase()

    /**
     * Clean a user-supplied language list: keep only supported codes, drop duplicates,
     * and never return empty (fall back to [DEFAULT]).
     */
    fun sanitise(codes: List<String>?): List<String> {
        // Order of first appearance is kept, so ["hi", "xx", "hi", "en"] becomes ["hi", "en"].
        val cleaned = (codes.orEmpty()).filter { it in BCP47 }.distinct()
        // Callers can rely on at least one language being present.
        return if (cleaned.isEmpty()) listOf(DEFAULT) else cleaned
    }
}
