/*
 * Composes the profile header of the "me" screen from the observed user session. It shows a fixed
 * avatar placeholder, then either the user name or fixed fallback text, then the e-mail only when
 * signed in. Tapping the name is delegated to MeScreenUserClick, which shares meScreenUser and
 * rechecks the session at tap time.
 */
package com.webapp.toolbox

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.webapp.toolbox.data.UserSession

/**
 * This is internal rather than private so MeScreenUserClick reads the session through the same
 * accessor. Reads made during composition recompose the caller when the session changes.
 */
internal fun meScreenUser(state: State<UserSession?>): UserSession? {
    return state.value
}

/** Avatar, user name (or a login prompt when signed out) and e-mail of the "me" screen. */
internal class MeScreenProfileItem(
    private val userState: State<UserSession?>,
    private val vm: ToolboxViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The avatar always shows the generic person icon; nothing from the session changes
            // it.
            Box(
                Modifier
                    .size(126.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.Person,
                    contentDescription = null,
                    modifier = Modifier.size(68.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.height(18.dp))
            // The session is read once, so the name, the click target and the e-mail check all use
            // the same value in one composition.
            val user = meScreenUser(userState)
            // The click handler is attached even when signed in. It acts only if the session is
            // null when tapped, so tapping a shown user name does nothing.
            Text(
                text = user?.username ?: "\u70b9\u51fb\u767b\u5f55",
                modifier = Modifier.clickable(onClick = MeScreenUserClick(vm, userState)),
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            // A non-null check lets user.email be read directly. Signed-out users see only the
            // fallback text.
            if (user != null) {
                Text(
                    user.email,
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
