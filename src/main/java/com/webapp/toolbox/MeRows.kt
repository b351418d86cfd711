/*
 * Small pieces for account-style screens: a full-width clickable row with icon, two text lines and
 * a trailing arrow, and the back arrow for top-bar buttons.
 */
package com.webapp.toolbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.webapp.toolbox.ui.ToolboxPurple

/** Clickable row: icon, title with a subtitle below it, and a trailing arrow. */
@Composable
internal fun AccountRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // clickable comes before padding, so the touch target and ripple cover the padded margins too.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both icons are decorative, so neither has a content description; the leading one uses
        // the brand tint.
        Icon(icon, contentDescription = null, tint = ToolboxPurple)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all width left over, pushing the arrow to the end.
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/** Back arrow for top-bar navigation buttons. */
@Composable
internal fun BackIcon() {
    // The only icon here with a description, since it is a button's sole content.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}
