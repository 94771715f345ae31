package com.welromex.dbs.mobile.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welromex.dbs.mobile.data.repo.RestaurantSessionRepository
import com.welromex.dbs.mobile.ui.theme.ConsoleColors

/**
 * Takeover shown instead of the shell while the chosen [board] is switched off for this
 * restaurant. It leaves through [onDismiss] once the flags turn the board back on, or through
 * [onChooseAnother] when the user picks a different board.
 */
@Composable
fun BoardDisabledScreen(
    board: Destination,
    repository: RestaurantSessionRepository,
    onDismiss: () -> Unit,
    onChooseAnother: () -> Unit,
) {
    val flags by repository.flags.collectAsState()

    // Fetch once on entry rather than waiting for the next tick of the shared poll.
    LaunchedEffect(Unit) { repository.refreshOnce() }

    // Null flags (not loaded) keep the takeover up; only a loaded "enabled" dismisses it.
    LaunchedEffect(board, flags) {
        val current = flags ?: return@LaunchedEffect
        val enabled = when (board) {
            Destination.KITCHEN -> current.kitchenEnabled
            Destination.PICKUP -> current.pickupEnabled
            else -> true
        }
        if (enabled) onDismiss()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars)
            .background(ConsoleColors.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "${stringResource(board.labelRes)} board is disabled",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = ConsoleColors.foreground,
                textAlign = TextAlign.Center,
            )
            Text(
                "This board is turned off for this restaurant. It opens again by itself once an " +
                    "admin turns it back on.",
                style = MaterialTheme.typography.bodyMedium,
                color = ConsoleColors.mutedForeground,
                textAlign = TextAlign.Center,
            )
            Button(
                onClick = onChooseAnother,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ConsoleColors.primary,
                    contentColor = ConsoleColors.onPrimary,
                ),
            ) {
                Text("Choose another board", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
