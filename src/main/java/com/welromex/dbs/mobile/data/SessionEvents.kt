package com.welromex.dbs.mobile.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * App-wide session signals raised below the repository layer, where no repository is at hand
 * (the OkHttp authenticator).
 */
object SessionEvents {
    /**
     * One slot of buffer lets the authenticator emit from an OkHttp thread without suspending;
     * there is no replay, so a later collector never sees an old logout.
     */
    private val _forceLogout = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emits once each time the session can no longer be refreshed. */
    val forceLogout: SharedFlow<Unit> = _forceLogout.asSharedFlow()

    fun emitForceLogout() {
        // With no collector the signal is lost, and with the one buffer slot still full a second
        // one is dropped.
        _forceLogout.tryEmit(Unit)
    }
}
