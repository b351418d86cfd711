/*
 * Shows one clickable card that switches the ViewModel to AppScreen.MESSAGES, labelled with the
 * unread count collected from vm.unread. A count of 0 or less shows the no-unread text, while 3
 * shows "3 条未读". discoverScaffoldContent returns a lambda that builds DiscoverScreenContent(vm)
 * and invokes it on each composition.
 */
package com.webapp.toolbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.webapp.toolbox.ui.ToolboxPurple

/**
 * Discover tab: the entry to the announcements list, with its unread count.
 */
@Composable
internal fun DiscoverScreen(vm: ToolboxViewModel) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes when the screen comes back, so the count refreshes on return.
    val unread = vm.unread.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Card(
            modifier = Modifier.fillMaxWidth().clickable { vm.setScreen(AppScreen.MESSAGES) },
            shape = RoundedCornerShape(16.dp)
        ) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Campaign, contentDescription = null, tint = ToolboxPurple)
                // weight(1f) gives the text column all the space between the two icons, which
                // pushes the chevron to the end.
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text("消息公告", fontWeight = FontWeight.SemiBold)
                    Text(
                        if (unread.value > 0) "${unread.value} 条未读" else "暂无未读消息",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Icon(Icons.Filled.ChevronRight, contentDescription = null)
            }
        }
    }
}

internal fun discoverScaffoldContent(vm: ToolboxViewModel): @Composable () -> Unit = { DiscoverScreenContent(vm)() }
