package com.welromex.dbs.mobile.data.repo

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class AuthRepositoryRegisterCurrentPushTokenFetchedTokenClosure2x1x1(
  private val continuation: CancellableContinuation<String?>,
) : (String?) -> Unit {
  override fun invoke(p1: String?) {
    // Resumes only while the continuation is active, so a token arriving after cancellation is
    // dropped instead of resuming twice.
    if (continuation.isActive) {
      continuation.resume(p1)
    }
  }
}
