/*
 * Play services failure listener that makes the suspended coroutine throw the task's exception
 * instead of receiving a token.
 */
package com.welromex.dbs.mobile.data.repo

import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class ResumeWithTokenFailure(
  private val continuation: CancellableContinuation<String?>,
) : OnFailureListener {
  override fun onFailure(error: Exception) {
    // Skipped once the continuation is cancelled or already completed, because a continuation can
    // be resumed only once.
    if (continuation.isActive) {
      continuation.resumeWithException(error)
    }
  }
}
