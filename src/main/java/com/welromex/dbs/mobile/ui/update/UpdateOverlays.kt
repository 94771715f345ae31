/*
 * Two stateless composables render an available update from an UpdateRelease and an UpdateUiState:
 * a dismissible banner and a full-screen mandatory overlay. Both read the same download fields
 * from uiState and send every user action back through callbacks, so they change only when the
 * caller passes a new uiState. Each picks one status by precedence: downloading first, then an
 * error, then (in the overlay only) a finished file, then the idle prompt. The banner never reads
 * downloadedFile or needsPermission, so after a download it falls back to its idle text.
 */
package com.welromex.dbs.mobile.ui.update

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welromex.dbs.mobile.data.update.UpdateRelease
import com.welromex.dbs.mobile.ui.theme.ConsoleColors

/**
 * Update banner pinned below the system bars, with download and dismiss actions.
 */
@Composable
fun UpdateBanner(
    release: UpdateRelease,
    uiState: UpdateUiState,
    onDownload: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Insets padding comes before background, so the mint fill starts below the system bars
    // instead of painting behind them; the 16/10 dp padding after it sits inside the mint area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            // Pad below the system bars so nothing sits underneath them
            .windowInsetsPadding(WindowInsets.systemBars)
            .background(ConsoleColors.mint)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all width left over after the icon buttons, so a
            // long error message wraps rather than pushing the buttons off screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Update available — v${release.version}",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    color = ConsoleColors.mintForeground,
                )
                // The when picks one status line; isDownloading is checked first, so a leftover
                // downloadError stays hidden while a new download runs and shows its percentage
                // instead.
                Text(
                    text = when {
                        uiState.isDownloading -> "Downloading… ${uiState.downloadPercent}%"
                        // The error string is shown exactly as the caller set it, with no prefix
                        // or formatting.
                        uiState.downloadError != null -> uiState.downloadError
                        else -> "Tap the download icon to install the latest version."
                    },
                    style = MaterialTheme.typography.labelMedium,
                    color = ConsoleColors.mintForeground,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both actions are disabled while isDownloading is true, so the user can neither
                // start a second download nor hide the banner partway through one.
                IconButton(onClick = onDownload, enabled = !uiState.isDownloading) {
                    Icon(Icons.Default.Download, "Download update", tint = ConsoleColors.mintForeground)
                }
                IconButton(onClick = onDismiss, enabled = !uiState.isDownloading) {
                    Icon(Icons.Default.Close, "Dismiss", tint = ConsoleColors.mintForeground)
                }
            }
        }
        // The spacer and bar appear only during a download, so the idle and error states keep the
        // banner compact.
        if (uiState.isDownloading) {
            Spacer(Modifier.height(8.dp))
            // Dividing by 100f turns the percentage into the 0–1 fraction the indicator takes,
            // keeping it fractional: a downloadPercent of 45 gives 0.45.
            LinearProgressIndicator(
                progress = { uiState.downloadPercent / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = ConsoleColors.primary,
                trackColor = ConsoleColors.secondary,
            )
        }
    }
}

/**
 * Blocking, non-cancelable update screen. Back presses are swallowed; the only actions are
 * download/retry and install.
 */
@Composable
fun MandatoryUpdateOverlay(
    release: UpdateRelease,
    uiState: UpdateUiState,
    onRetry: () -> Unit,
    onInstall: () -> Unit,
) {
    // Block back navigation while the mandatory update is showing.
    BackHandler(enabled = true) { /* intentionally empty — mandatory update cannot be dismissed */ }

    // The full-screen box dims everything behind it with the foreground colour at 72% opacity and
    // centres the card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ConsoleColors.foreground.copy(alpha = 0.72f)),
        contentAlignment = Alignment.Center,
    ) {
        // Outer padding keeps a 24 dp margin on narrow screens, and widthIn caps the card at 420
        // dp so it does not stretch across tablets.
        Card(
            modifier = Modifier
                .padding(24.dp)
                .widthIn(max = 420.dp),
            colors = CardDefaults.cardColors(containerColor = ConsoleColors.card),
        ) {
            // Vertical scrolling keeps the action buttons reachable when long release notes or an
            // error message overflow a short screen.
            Column(
                modifier = Modifier
                    .padding(24.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // The icon is decorative, so contentDescription is null and screen readers
                // announce only the heading text below it.
                Icon(
                    imageVector = Icons.Default.SystemUpdate,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = ConsoleColors.primary,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Update required",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = ConsoleColors.foreground,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Version ${release.version} is required to keep using this app. " +
                        "Please download and install it now.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = ConsoleColors.mutedForeground,
                )
                // The spacer and the notes column are skipped together when there are no notes, so
                // no empty gap appears above the actions.
                if (release.releaseNotes.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    Column {
                        // Each note becomes its own bullet line, in list order, with no trimming
                        // or deduplication.
                        release.releaseNotes.forEach { note ->
                            Text(
                                text = "•  $note",
                                style = MaterialTheme.typography.bodySmall,
                                color = ConsoleColors.mutedForeground,
                            )
                        }
                    }
                }

                // This fixed gap separates the message and notes from whichever action block the
                // when below renders.
                Spacer(Modifier.height(20.dp))

                // Exactly one action block is shown, chosen in order: progress while downloading,
                // then error with retry, then install once downloadedFile is set, otherwise a
                // download button. For example, with downloadedFile set and downloadError also
                // set, the error branch wins.
                when {
                    // No button appears during a download, so the user has no action until the
                    // state changes.
                    uiState.isDownloading -> {
                        LinearProgressIndicator(
                            progress = { uiState.downloadPercent / 100f },
                            modifier = Modifier.fillMaxWidth(),
                            color = ConsoleColors.primary,
                            trackColor = ConsoleColors.secondary,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = "Downloading… ${uiState.downloadPercent}%",
                            style = MaterialTheme.typography.labelMedium,
                            color = ConsoleColors.mutedForeground,
                        )
                    }
                    // The retry button calls onRetry, the same callback the idle download button
                    // uses. The caller's onRetry therefore has to start a fresh download whether
                    // or not an earlier attempt failed.
                    uiState.downloadError != null -> {
                        Text(
                            text = uiState.downloadError,
                            style = MaterialTheme.typography.bodySmall,
                            color = ConsoleColors.destructive,
                        )
                        Spacer(Modifier.height(12.dp))
                        Button(
                            onClick = onRetry,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = ConsoleColors.primary,
                                contentColor = ConsoleColors.onPrimary,
                            ),
                        ) { Text("Retry download") }
                    }
                    // This branch is reached only when no download is running and no error is set;
                    // uiState.downloadedFile must be non-null for it.
                    uiState.downloadedFile != null -> {
                        // The permission hint appears only with a ready file, above the same
                        // install button. It tells the user to return and tap Install again, so
                        // onInstall is expected to run more than once.
                        if (uiState.needsPermission) {
                            Text(
                                text = "Allow \"Install unknown apps\" for this app in the " +
                                    "settings screen that just opened, then tap Install again.",
                                style = MaterialTheme.typography.bodySmall,
                                color = ConsoleColors.mutedForeground,
                            )
                            Spacer(Modifier.height(12.dp))
                        }
                        // onInstall is the only way forward once the file exists; the overlay
                        // itself never checks or clears needsPermission.
                        Button(
                            onClick = onInstall,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = ConsoleColors.primary,
                                contentColor = ConsoleColors.onPrimary,
                            ),
                        ) { Text("Install update") }
                    }
                    else -> {
                        // In the idle state, with no download, error or file, the first download
                        // is started through onRetry.
                        Button(
                            onClick = onRetry,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = ConsoleColors.primary,
                                contentColor = ConsoleColors.onPrimary,
                            ),
                        ) { Text("Download update") }
                    }
                }
            }
        }
    }
}
