package com.welromex.dbs.mobile.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Disposable returned by the observer registration so the lifecycle
 * listener is removed when the composable leaves the tree.
 */
class RemoveObserverOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Called once when the effect leaves the composition or its keys change, so the lifecycle
     * keeps no reference to the observer afterwards.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
