package com.welromex.dbs.mobile.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.welromex.dbs.mobile.data.repo.AuthRepository
import com.welromex.dbs.mobile.ui.theme.ConsoleColors
import kotlinx.coroutines.launch

/**
 * Email and password sign-in. Success needs no callback: [AuthRepository.login] flips the auth
 * state to SignedIn and MainActivity moves on to the next gate.
 */
@Composable
fun LoginScreen(authRepository: AuthRepository) {
    // Sign-in coroutines run in this scope, which is cancelled when the screen leaves composition,
    // as after a successful sign-in.
    val scope = rememberCoroutineScope()
    // The email and the keep-signed-in choice survive rotation and process recreation through
    // saved state.
    var email by rememberSaveable { mutableStateOf("") }
    // The password uses plain remember, so it is never written to saved state and is empty after
    // recreation.
    var password by remember { mutableStateOf("") }
    var rememberMe by rememberSaveable { mutableStateOf(true) }
    // Busy and error are transient, so a recreated screen starts idle with no message.
    var isBusy by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // imePadding shrinks the box above the keyboard, and the column's scroll keeps the lower
    // fields and the button reachable.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars)
            .imePadding()
            .background(ConsoleColors.background),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps the form at 480dp on wide screens. Below that width the form fills the
        // screen.
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "VentaDot",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.ExtraBold,
                color = ConsoleColors.primary,
            )
            Text(
                "Sign in with your staff account",
                style = MaterialTheme.typography.bodyMedium,
                color = ConsoleColors.mutedForeground,
            )
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("Email") },
                singleLine = true,
                enabled = !isBusy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                singleLine = true,
                enabled = !isBusy,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            // Unticked, the session lasts one shift and is dropped at the first start after that.
            Row(
                Modifier.fillMaxWidth().toggleable(value = rememberMe, enabled = !isBusy, role = Role.Checkbox) { rememberMe = it },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onCheckedChange is null, so taps go to the row's toggleable and the label and
                // box form one target.
                Checkbox(checked = rememberMe, onCheckedChange = null, enabled = !isBusy)
                Text("Keep me signed in", style = MaterialTheme.typography.bodyMedium, color = ConsoleColors.foreground)
            }
            // errorMessage is a delegated var, so the !! relies on this check in the same pass.
            if (errorMessage != null) {
                Text(errorMessage!!, style = MaterialTheme.typography.bodyMedium, color = ConsoleColors.destructive)
            }
            Button(
                onClick = {
                    scope.launch {
                        // This disables both fields, the checkbox row and the button until the
                        // request ends.
                        isBusy = true
                        // Clears the previous failure so a retry does not show a stale message.
                        errorMessage = null
                        // On failure the auth state is unchanged, so the screen stays and shows why.
                        authRepository.login(email.trim(), password, rememberMe).onFailure {
                            // A failure without a message still shows text.
                            errorMessage = it.message ?: "Sign-in failed. Please retry."
                        }
                        // Runs after both outcomes, so the form is usable again after a failure.
                        isBusy = false
                    }
                },
                enabled = !isBusy,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ConsoleColors.primary,
                    contentColor = ConsoleColors.onPrimary,
                ),
            ) {
                // The fixed 48dp height keeps the button the same size whether it shows the
                // spinner or the label.
                if (isBusy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = ConsoleColors.onPrimary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Sign in", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
