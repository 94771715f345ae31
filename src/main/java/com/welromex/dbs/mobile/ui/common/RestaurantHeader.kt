/*
 * Draws the full-width top bar: a fixed icon tile, a title and a status line built from the auth
 * and connection state, any caller-supplied content, and an initials avatar. Only the SignedIn
 * auth case supplies data. Any other auth state falls back to a default title and hides the
 * avatar.
 */
package com.welromex.dbs.mobile.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welromex.dbs.mobile.data.repo.AuthState
import com.welromex.dbs.mobile.data.repo.ConnectionState
import com.welromex.dbs.mobile.domain.initialsOf
import com.welromex.dbs.mobile.ui.theme.ConsoleColors

/**
 * Shared top header bar — restaurant icon/title + live status + signed-in user avatar.
 * Pass [trailingContent] to append extra content before the avatar.
 */
@Composable
fun RestaurantHeader(
    authState: AuthState,
    connectionState: ConnectionState,
    modifier: Modifier = Modifier,
    trailingContent: (@Composable () -> Unit)? = null,
) {
    // The safe cast yields null for every state that is not SignedIn. Each later use of signedIn
    // relies on that null to fall back to defaults or to skip content.
    val signedIn = authState as? AuthState.SignedIn

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(ConsoleColors.card)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(ConsoleColors.primary),
            contentAlignment = Alignment.Center,
        ) {
            // The null contentDescription marks the icon as decorative, so accessibility services
            // skip it.
            Icon(
                imageVector = Icons.Default.RestaurantMenu,
                contentDescription = null,
                tint = ConsoleColors.onPrimary,
                modifier = Modifier.size(22.dp),
            )
        }

        // weight(1f) gives this column whatever width is left after the 44dp tile, the trailing
        // content and the 36dp avatar. A long restaurant name therefore wraps to two lines and
        // then ellipsizes instead of pushing the avatar off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = signedIn?.restaurantName ?: "VentaDot DBS",
                style = MaterialTheme.typography.titleMedium,
                color = ConsoleColors.foreground,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Joins only the non-null parts with a middle dot. For example, branch "Downtown"
            // while connected gives "Downtown · Live synced just now", and a null branch leaves
            // only the status text. Any state other than CONNECTED colors the whole line, branch
            // included, in the destructive color.
            Text(
                text = listOfNotNull(
                    signedIn?.restaurantBranch,
                    when (connectionState) {
                        ConnectionState.CONNECTED -> "Live synced just now"
                        ConnectionState.RECONNECTING -> "Reconnecting…"
                        ConnectionState.DISABLED -> "Board disabled"
                    },
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = if (connectionState == ConnectionState.CONNECTED)
                    ConsoleColors.mutedForeground else ConsoleColors.destructive,
            )
        }

        // Caller content sits between the text column and the avatar and gets the row's 12dp
        // spacing.
        trailingContent?.invoke()

        // The avatar appears only when signed in. It inverts the foreground and background colors
        // so the initials contrast with the circle.
        signedIn?.let {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(ConsoleColors.foreground),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = initialsOf(it.userName),
                    color = ConsoleColors.background,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
