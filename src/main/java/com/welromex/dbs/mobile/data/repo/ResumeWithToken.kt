/*
 * Callback that hands a nullable token to a suspended coroutine by resuming its continuation with
 * it.
 */
package com.welromex.dbs.mobile.data.repo

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ResumeWithToken(
  private val continuation: CancellableContinuation<String?>,
) : (String?) -> Unit {
  override fun invoke(token: String?) {
    // Skipped once the continuation is cancelled or already resumed, because a continuation can be
    // resumed only once.
    if (continuation.isActive) {
      continuation.resume(token)
    }
  }
}
