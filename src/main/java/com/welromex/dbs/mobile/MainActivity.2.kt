package com.welromex.dbs.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welromex.dbs.mobile.ui.theme.ConsoleColors

/**
 * Takes no parameters and reads no state, so it draws the same static screen whenever it is shown.
 */
@Composable
internal fun LoadingSplash() {
    // Fills the whole screen so nothing behind it shows through, and centres the column both ways.
    Box(modifier = Modifier.fillMaxSize().background(ConsoleColors.background), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("VentaDot", color = ConsoleColors.primary, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineMedium)
            CircularProgressIndicator(modifier = Modifier.size(36.dp), color = ConsoleColors.primary)
            Text("Starting up…", color = ConsoleColors.mutedForeground, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
