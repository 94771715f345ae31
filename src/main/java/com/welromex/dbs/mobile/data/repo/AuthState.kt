package com.welromex.dbs.mobile.data.repo

/**
 * Consumers should treat Unknown as neither signed in nor out, and wait for a decision.
 */
sealed interface AuthState {
  /** Haven't decided signed-in vs signed-out yet. */
  data object Unknown : AuthState

  /** Signed-in user together with their restaurant. */
  data class SignedIn(
    val restaurantName: String,
    val restaurantBranch: String?,
    val userName: String,
    val userEmail: String,
    val userRole: String,
  ) : AuthState

  /** No signed-in user. */
  data object SignedOut : AuthState
}
