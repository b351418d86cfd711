/*
 * Shows a download manager screen with two tabs, one for unfinished tasks and one for completed
 * tasks. The task list comes from the state flow returned by DownloadManager.get and is collected
 * with the lifecycle. It is split by status, and the selected tab picks which list DownloadTaskRow
 * draws. Row buttons call pause, resume, retry and open on the manager by task id. Checkboxes are
 * shown only in the completed tab; the checked ids are deleted after a confirmation dialog, and
 * open failures appear in a separate message dialog.
 */
package com.webapp.toolbox

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadManagerScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the result of DownloadManager.get for as long as this composable stays in the
    // composition, so recomposition does not call it again.
    val manager = remember { DownloadManager.get(context) }
    // Collection pauses while the lifecycle is below STARTED, and each new list that is emitted
    // recomposes the screen.
    val tasks by manager.tasks.collectAsStateWithLifecycle()
    // 0 means the unfinished tab and 1 means the completed tab; the rest of the screen compares
    // against these literals directly.
    var selectedTab by remember { mutableIntStateOf(0) }
    // Holds the ids of tasks checked in the completed tab. It is cleared on every tab click and
    // after a confirmed delete, so checks never carry across tabs.
    var selectedForDelete by remember { mutableStateOf<Set<String>>(emptySet()) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // When this is non-null, the message dialog at the end of the screen opens; the dialog sets it
    // back to null when dismissed.
    var infoMessage by remember { mutableStateOf<String?>(null) }

    // The two filters do not cover every status. A CANCELED task fails both filters, so it appears
    // in neither tab.
    val completed = tasks.filter { it.status == DownloadStatus.COMPLETED }
    // Any status other than COMPLETED or CANCELED counts as unfinished, so DOWNLOADING, PAUSED and
    // FAILED tasks all appear together in tab 0.
    val inProgress = tasks.filter {
        it.status != DownloadStatus.COMPLETED && it.status != DownloadStatus.CANCELED
    }
    val visible = if (selectedTab == 0) inProgress else completed

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("下载管理") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    if (selectedTab == 1 && selectedForDelete.isNotEmpty()) {
                        TextButton(
                            onClick = { showDeleteDialog = true },
                            modifier = Modifier.padding(end = 2.dp)
                        ) {
                            Text("删除")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            val density = LocalDensity.current
            // Measured label widths, so the indicator matches the tab text width
            var tabTextWidths by remember { mutableStateOf(IntArray(2)) }
            TabRow(
                selectedTabIndex = selectedTab,
                containerColor = MaterialTheme.colorScheme.background,
                indicator = { tabPositions ->
                    val indicatorWidth = with(density) { tabTextWidths[selectedTab].toDp() }
                    TabRowDefaults.Indicator(
                        modifier = Modifier
                            .tabIndicatorOffset(tabPositions[selectedTab])
                            .wrapContentWidth(Alignment.CenterHorizontally)
                            .width(indicatorWidth)
                    )
                }
            ) {
                // Switching tabs also clears the checked set, so ids picked in the completed tab
                // cannot be deleted after leaving it.
                Tab(
                    selected = selectedTab == 0,
                    onClick = {
                        selectedTab = 0
                        selectedForDelete = emptySet()
                    },
                    text = {
                        Text(
                            "正在下载",
                            onTextLayout = { result ->
                                tabTextWidths = tabTextWidths.copyOf().also { it[0] = result.size.width }
                            }
                        )
                    }
                )
                Tab(
                    selected = selectedTab == 1,
                    onClick = {
                        selectedTab = 1
                        selectedForDelete = emptySet()
                    },
                    text = {
                        Text(
                            "已下载",
                            onTextLayout = { result ->
                                tabTextWidths = tabTextWidths.copyOf().also { it[1] = result.size.width }
                            }
                        )
                    }
                )
            }

            if (visible.isEmpty()) {
                // Shown instead of an empty list, with text and an icon chosen by the current tab.
                EmptyDownloads(selectedTab)
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    items(visible) { task ->
                        DownloadTaskRow(
                            task = task,
                            selectable = selectedTab == 1,
                            selected = selectedForDelete.contains(task.id),
                            onSelectedChange = { checked ->
                                selectedForDelete = if (checked) {
                                    // Set plus and minus return new sets, so the state sees a
                                    // change. Adding an id that is already present, or removing
                                    // one that is absent, leaves the contents the same.
                                    selectedForDelete + task.id
                                } else {
                                    selectedForDelete - task.id
                                }
                            },
                            onPause = { manager.pause(task.id) },
                            onResume = { manager.resume(task.id) },
                            onRetry = { manager.retry(task.id) },
                            onOpen = { manager.open(context, task).onFailure { infoMessage = it.message ?: "无法打开文件" } }
                        )
                    }
                }
            }
        }
    }

    // The count in the text is the size of selectedForDelete at the time the dialog is drawn.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("删除下载") },
            text = {
                Text("确定删除选中的 ${selectedForDelete.size} 个文件吗？")
            },
            confirmButton = {
                Button(
                    onClick = {
                        manager.delete(selectedForDelete)
                        selectedForDelete = emptySet()
                        showDeleteDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFD92D4A),
                        contentColor = Color.White
                    )
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { Text("取消") }
            }
        )
    }

    // Opens a dialog for any non-null message; both dismissal paths reset the message to null.
    infoMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { infoMessage = null },
            title = { Text("下载") },
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = { infoMessage = null }) { Text("知道了") }
            }
        )
    }
}

/**
 * A selectedTab of 0 shows the download icon and the no-tasks text. Any other value shows the
 * completed-tab variant.
 */
@Composable
private fun EmptyDownloads(selectedTab: Int) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Icon(
                if (selectedTab == 0) Icons.Filled.Download else Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(54.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                if (selectedTab == 0) "暂无下载任务" else "暂无已下载文件",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

/**
 * Draws one task card. Which controls and status text appear depends only on task.status, while
 * the caller's flags decide whether a checkbox is shown.
 */
@Composable
internal fun DownloadTaskRow(
    task: DownloadTask,
    selectable: Boolean,
    selected: Boolean,
    onSelectedChange: (Boolean) -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onRetry: () -> Unit,
    onOpen: () -> Unit
) {
    // Tapping the card opens the file only when the task is COMPLETED; in every other state the
    // tap does nothing.
    Surface(
        onClick = {
            if (task.status == DownloadStatus.COMPLETED) {
                onOpen()
            }
        },
        modifier = Modifier.fillMaxWidth().clip(MaterialTheme.shapes.large),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // selectable is true only in the completed tab, so the checkbox never appears
                // beside unfinished tasks.
                if (selectable) {
                    Checkbox(checked = selected, onCheckedChange = onSelectedChange)
                    Spacer(Modifier.size(4.dp))
                }
                Icon(
                    if (task.status == DownloadStatus.COMPLETED) Icons.Filled.CheckCircle else Icons.Filled.Download,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.size(10.dp))
                Text(
                    task.fileName,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Only DOWNLOADING, PAUSED and FAILED get an action button (pause, resume and
                // retry). COMPLETED and any other status get none.
                when (task.status) {
                    DownloadStatus.DOWNLOADING -> IconButton(onClick = onPause, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Filled.Pause, contentDescription = "暂停")
                    }
                    DownloadStatus.PAUSED -> IconButton(onClick = onResume, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = "继续")
                    }
                    DownloadStatus.FAILED -> IconButton(onClick = onRetry, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Filled.Refresh, contentDescription = "重试")
                    }
                    else -> Unit
                }
            }

            // The bar is hidden for completed tasks. A null progress gives an indeterminate
            // animated bar instead of a fixed fraction.
            if (task.status != DownloadStatus.COMPLETED) {
                val progress = task.progress
                if (progress != null) {
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // A totalBytes of zero or less is shown as the unknown-size label. For example,
                // 5,242,880 bytes downloaded with a total of 0 shows "5.0 MB" followed by that
                // label.
                Text(
                    "${formatBytes(task.downloadedBytes)} / ${if (task.totalBytes > 0) formatBytes(task.totalBytes) else "未知大小"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f)
                )
                when (task.status) {
                    DownloadStatus.DOWNLOADING -> Text(
                        "正在下载",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    DownloadStatus.PAUSED -> Text(
                        "已暂停",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    DownloadStatus.FAILED -> Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Filled.ErrorOutline,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.error
                        )
                        Text(
                            "下载失败",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Completed tasks show their updatedAt time in place of a status word.
                    DownloadStatus.COMPLETED -> Text(
                        formatDate(task.updatedAt),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    else -> Unit
                }
            }

            // The isNullOrBlank check lets the compiler treat task.error as a non-null String in
            // the Text call below, and it skips error text that is empty or only whitespace.
            if (task.status == DownloadStatus.FAILED && !task.error.isNullOrBlank()) {
                Text(
                    task.error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Values below 1024, including negative ones, are printed as plain bytes. Any value of at least
 * 1024 passes through the loop at least once, so unit never stays at -1 when the array is indexed.
 */
private fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = arrayOf("KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = -1
    // Dividing stops once the value drops below 1024 or the unit reaches TB. For example, 1536
    // becomes 1.5 KB and 5,242,880 becomes 5.0 MB, while amounts past 1024 TB stay in TB.
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // One decimal place is kept, and the default locale chooses the decimal separator, which can
    // be a comma.
    return "%.1f %s".format(Locale.getDefault(), value, units[unit])
}

private fun formatDate(millis: Long): String {
    // The date has no year and uses the device's default time zone. A new formatter is created on
    // each call.
    return SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
}
