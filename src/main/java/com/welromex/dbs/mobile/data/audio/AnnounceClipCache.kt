package com.welromex.dbs.mobile.data.audio

import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private const val TAG = "AnnounceClipCache"

/**
 * On-device disk store of synthesised announcement clips.
 *
 * A clip is keyed by (language, order #, customer name), so a clip is immutable once
 * written and there is no invalidation to do: when a name or language changes it simply
 * maps to a new key. Size and count are bounded here so the cache can't grow without limit.
 */
class AnnounceClipCache(
    private val directory: File,
    /** Max cached clips before trimming evicts the oldest. */
    private val maxEntries: Int = MAX_ENTRIES,
    /** Max total bytes before trimming evicts the oldest. */
    private val maxBytes: Long = MAX_BYTES,
) {
    private val mutex = Mutex()

    private fun keyOf(lang: String, orderNumber: Int, name: String?): String {
        val raw = "$lang|$orderNumber|${name.orEmpty()}"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        // The key is the first 32 hex chars (128 bits) of the SHA-256, so any name text, including
        // slashes or spaces, yields a safe fixed-length file name; a null name hashes the same as
        // an empty one.
        val hex = digest.joinToString("") { "%02x".format(it) }.take(32)
        return "$hex.wav"
    }

    /** The cached clip file, or null if we haven't synthesised this one yet. */
    suspend fun get(lang: String, orderNumber: Int, name: String?): File? = withContext(Dispatchers.IO) {
        val file = File(directory, keyOf(lang, orderNumber, name))
        // A zero-length file counts as a miss, so an empty clip is synthesised again rather than
        // played.
        if (file.isFile && file.length() != 0L) {
            // Mark as recently used so trimming evicts genuinely cold entries first.
            runCatching { file.setLastModified(System.currentTimeMillis()) }
            file
        } else null
    }

    /** Persist a freshly-synthesised clip and return its file, trimming the cache. */
    suspend fun put(lang: String, orderNumber: Int, name: String?, bytes: ByteArray): File? =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                runCatching {
                    if (!directory.exists()) directory.mkdirs()
                    // Write to a temp name and rename so a half-written clip can never
                    // be offered as a valid cache hit.
                    val target = File(directory, keyOf(lang, orderNumber, name))
                    val tmp = File(directory, "${target.name}.part")
                    tmp.writeBytes(bytes)
                    // renameTo may fail when the target exists on some filesystems, so the old
                    // clip is removed first; a hit between delete and rename just misses and
                    // re-synthesises.
                    if (target.exists()) target.delete()
                    if (tmp.renameTo(target)) {
                        trimLocked()
                        target
                    } else {
                        // On a failed rename the partial file is dropped and null is returned, so
                        // callers never see a clip that is not in the cache.
                        tmp.delete()
                        null
                    }
                }.onFailure { Log.w(TAG, "Could not cache clip for $lang/$orderNumber", it) }
                    .getOrNull()
            }
        }

    private fun trimLocked() {
        // Only finished .wav clips count toward the limits; leftover .part files are neither
        // counted nor evicted here.
        val files = directory.listFiles()?.filter { it.isFile && it.name.endsWith(".wav") } ?: return
        var count = files.size
        var bytes = files.sumOf { it.length() }
        if (count <= maxEntries && bytes <= maxBytes) return
        // Evict least-recently-used first.
        for (f in files.sortedBy { it.lastModified() }) {
            // Eviction stops as soon as both limits hold, so with the defaults a 49 MB cache of
            // 2000 clips loses only the oldest few until it is at most 48 MB.
            if (count <= maxEntries && bytes <= maxBytes) break
            val len = f.length()
            // Counters only drop on a successful delete, so an undeletable file keeps the loop
            // going on to newer ones.
            if (f.delete()) { count--; bytes -= len }
        }
    }

    /** Delete every cached clip. */
    suspend fun clear() {
        withContext(Dispatchers.IO) {
            mutex.withLock { runCatching { directory.listFiles()?.forEach { it.delete() } } }
        }
    }

    suspend fun stats(): CacheStats = withContext(Dispatchers.IO) {
        // Unlike trimming, this counts every file, including any .part leftovers.
        val files = directory.listFiles()?.filter { it.isFile } ?: emptyList()
        CacheStats(count = files.size, bytes = files.sumOf { it.length() })
    }

    data class CacheStats(val count: Int, val bytes: Long) {
        fun readable(): String = when {
            // Sizes from 1 MB upward show one decimal in MB; below that, KB is rounded down, so
            // 1500 bytes reads as 1 KB.
            bytes >= 1024L * 1024 -> "%d clips · %.1f MB".format(Locale.US, count, bytes / (1024.0 * 1024.0))
            else -> "%d clips · %d KB".format(Locale.US, count, bytes / 1024)
        }
    }

    companion object {
        private const val MAX_ENTRIES = 3000
        private const val MAX_BYTES = 48L * 1024 * 1024 // 48 MB
    }
}
