package com.welromex.dbs.mobile.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Calls [onStart] when the lifecycle reaches STARTED (the screen is visible) and [onStop] when it
 * stops or this leaves composition. The two calls always come in pairs, so reference-counted work
 * such as a poll loop stays balanced.
 */
@Composable
fun PollWhileVisible(onStart: () -> Unit, onStop: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Recompositions may pass new lambdas; the observer always calls the latest ones.
    val currentOnStart by rememberUpdatedState(onStart)
    val currentOnStop by rememberUpdatedState(onStop)
    DisposableEffect(lifecycleOwner) {
        var started = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> if (!started) {
                    started = true
                    currentOnStart()
                }
                Lifecycle.Event.ON_STOP -> if (started) {
                    started = false
                    currentOnStop()
                }
                else -> Unit
            }
        }
        // Adding the observer to an already started lifecycle replays ON_START at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Leaving composition while visible still owes the matching stop.
            if (started) currentOnStop()
        }
    }
}
