package com.webapp.toolbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.webapp.toolbox.data.PointLogItem
import kotlinx.coroutines.flow.distinctUntilChanged

/** The user's points ledger; the next page loads when the list end comes into view. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PointLogsScreen(vm: ToolboxViewModel) {
    val logs = vm.pointLogs.collectAsStateWithLifecycle()
    val loading = vm.pointLogsLoading.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    LaunchedEffect(listState) {
        val trigger = PointLogsLoadMoreTrigger(listState, vm)
        snapshotFlow(PointLogsLastVisibleIndex(listState)).distinctUntilChanged().collect { trigger(it) }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("积分明细") },
                navigationIcon = { PointLogsScreenBackButton(vm)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = PointLogsListContent(logs, loading)
        )
    }
}

internal fun pointLogKey(log: PointLogItem): Any = PointLogIdSelector(log)

/** One ledger entry: reason and time on the left, the signed amount on the right. */
@Composable
internal fun PointLogCard(log: PointLogItem) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(log.reason, fontWeight = FontWeight.SemiBold)
                Text(log.createdAt, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text(
                if (log.amount > 0) "+${log.amount}" else "${log.amount}",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = if (log.amount > 0) Color(0xFF1E9E5A) else MaterialTheme.colorScheme.error
            )
        }
    }
}

@Composable
internal fun PointLogsEmptyState() {
    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        Text("暂无积分记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun PointLogsLoadingMore() {
    Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
    }
}
