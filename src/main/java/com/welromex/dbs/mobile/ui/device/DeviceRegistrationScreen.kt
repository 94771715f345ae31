/*
 * Shows this phone's manufacturer, model, Android release, restaurant and device ID in a centred
 * card, with a button that starts registration on a coroutine scope tied to the screen. The busy,
 * success and error states are created here and handed to PerformRegistrationTask. The screen only
 * reads those states to choose which banners to show, whether the button is enabled and what it
 * says. InfoRow draws each label-and-value pair in the card.
 */
package com.welromex.dbs.mobile.ui.device

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welromex.dbs.mobile.data.TokenStore
import com.welromex.dbs.mobile.data.network.DeviceApi
import com.welromex.dbs.mobile.ui.theme.ConsoleColors
import kotlinx.coroutines.launch

/**
 * Shows this phone's details and registers it, then calls [onRegistrationComplete].
 */
@Composable
fun DeviceRegistrationScreen(tokenStore: TokenStore, authenticatedDeviceApi: DeviceApi, onRegistrationComplete: () -> Unit) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // registration still running then is stopped with it.
    val scope = rememberCoroutineScope()
    // Held as states, not only delegates, so the registration closure can set them.
    val isRegisteringState = remember { mutableStateOf(false) }
    val isSuccessState = remember { mutableStateOf(false) }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    // These delegates read the current value on each access, so both the layout and the closure
    // below see updates made through the state holders.
    val isRegistering by isRegisteringState
    val isSuccess by isSuccessState
    val errorMessage by errorMessageState

    // Computed once for as long as the screen stays composed; trim drops the space left over if a
    // part is blank, e.g. an empty MODEL turns "Acme " into "Acme".
    val deviceName = remember { "${Build.MANUFACTURER} ${Build.MODEL}".trim() }
    val deviceType = remember { "Android ${Build.VERSION.RELEASE}" }
    // The token store is read once here, so a restaurant name saved later does not appear until
    // the screen is composed again; null falls back to a fixed label.
    val restaurant = remember { tokenStore.restaurantName ?: "DBS Restaurant" }
    // The "Unassigned" fallback is only shown on screen.
    val deviceId = remember { tokenStore.deviceId ?: "Unassigned" }

    // Keyed on every captured input, so the lambda is rebuilt when any of them changes and never
    // calls an outdated API, store or completion callback.
    val performRegistration: () -> Unit = remember(scope, authenticatedDeviceApi, tokenStore, onRegistrationComplete) {
        {
            // Each tap launches a new coroutine; the check below skips the work when a
            // registration is already marked as running.
            scope.launch {
                // The button is also disabled while registering, so this mainly covers a tap that
                // lands before the UI has recomposed.
                if (isRegistering) return@launch
                // The device session check, then the registered flag; the closure owns the busy,
                // success and error states and the hand-off to onRegistrationComplete.
                PerformRegistrationTask(
                    isRegisteringState, errorMessageState, authenticatedDeviceApi, tokenStore, onRegistrationComplete, isSuccessState,
                )(this)
            }
        }
    }

    // Fills the screen inside the system bars and above the keyboard, and centres the column both
    // ways.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars)
            .imePadding()
            .background(ConsoleColors.background),
        contentAlignment = Alignment.Center,
    ) {
        // Width is capped at 480 dp on wide screens. The padding comes after verticalScroll, so it
        // scrolls with the content rather than staying fixed.
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Icon header
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(ConsoleColors.primary),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription is null because the icon only decorates the header, so
                // accessibility services skip it.
                Icon(
                    Icons.Filled.PhoneAndroid,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = ConsoleColors.onPrimary,
                )
            }

            Spacer(Modifier.height(16.dp))
            Text(
                "Register Device",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = ConsoleColors.foreground,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Authorise this phone for terminal operations",
                style = MaterialTheme.typography.bodyMedium,
                color = ConsoleColors.mutedForeground,
            )

            Spacer(Modifier.height(24.dp))

            // Card with device details + status
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = ConsoleColors.card),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // These four rows show the values captured once above, not live data.
                    InfoRow("Device Name", deviceName)
                    InfoRow("Device Type", deviceType)
                    InfoRow("Restaurant", restaurant)
                    InfoRow("Device ID", deviceId)

                    // Shown whenever an error message is set, including while a retry is running,
                    // because nothing here clears it.
                    if (errorMessage != null) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = ConsoleColors.destructive.copy(alpha = 0.1f),
                        ) {
                            Text(
                                errorMessage!!,
                                modifier = Modifier.padding(12.dp),
                                style = MaterialTheme.typography.bodyMedium,
                                color = ConsoleColors.destructive,
                            )
                        }
                    }

                    // The success and error banners are checked separately, so both could appear
                    // if both states were set.
                    if (isSuccess) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = ConsoleColors.mint,
                        ) {
                            Row(
                                modifier = Modifier.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    "Device authorized successfully!",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = ConsoleColors.successForeground,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    }

                    Button(
                        onClick = { performRegistration() },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        enabled = !isRegistering && !isSuccess,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ConsoleColors.primary,
                            contentColor = ConsoleColors.onPrimary,
                        ),
                    ) {
                        // Branch order sets priority: registering beats error, so a retry shows
                        // the spinner; after success, the else branch shows the plain label on a
                        // disabled button.
                        when {
                            isRegistering -> {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = ConsoleColors.onPrimary,
                                    strokeWidth = 2.dp,
                                )
                                Spacer(Modifier.width(8.dp))
                                Text("Registering Device…", fontWeight = FontWeight.SemiBold)
                            }
                            // A non-null error with no registration running turns the button into
                            // a retry, which calls the same closure as the first attempt.
                            errorMessage != null -> {
                                Icon(Icons.Filled.Refresh, contentDescription = null)
                                Spacer(Modifier.width(8.dp))
                                Text("Retry Registration", fontWeight = FontWeight.SemiBold)
                            }
                            else -> {
                                Text("Register Device", fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stacks a small muted label above its value in bold, with a 2 dp gap between them.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = ConsoleColors.mutedForeground)
        Spacer(Modifier.height(2.dp))
        Text(value, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold, color = ConsoleColors.foreground)
    }
}
