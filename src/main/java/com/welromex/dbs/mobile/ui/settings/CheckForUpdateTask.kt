/*
 * Runs the update manager's check inside a coroutine, then resets the Compose flag that marks
 * checking.
 */
package com.welromex.dbs.mobile.ui.settings

import androidx.compose.runtime.MutableState
import com.welromex.dbs.mobile.data.update.UpdateManager
import kotlinx.coroutines.CoroutineScope

// Runs the update check, then flips the button back.
internal class CheckForUpdateTask(
    private val updateManager: UpdateManager,
    private val isChecking: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        updateManager.checkForUpdate()
        // Reached only if checkForUpdate returns; a throw leaves it true.
        isChecking.value = false
    }
}
