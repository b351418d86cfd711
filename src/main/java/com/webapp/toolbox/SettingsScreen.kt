package com.webapp.toolbox

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * 设置页：外观（深色模式、跟随系统）、检测更新、修改密码。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsScreen(vm: ToolboxViewModel) {
    val darkMode = vm.darkMode.collectAsStateWithLifecycle()
    val followSystem = vm.followSystem.collectAsStateWithLifecycle()
    val showChangePwd = remember { mutableStateOf(false) }
    // While following the system, the shown state is the system's.
    val dark = if (followSystem.value) isSystemInDarkTheme() else darkMode.value
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设置") },
                navigationIcon = { SettingsBackButton(vm) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = SettingsLazyContent(dark, followSystem, vm, showChangePwd),
        )
    }
    if (showChangePwd.value) ChangePasswordDialog(vm) { showChangePwd.value = false }
}

@Composable
internal fun SettingsHeader() {
    Text("外观", modifier = Modifier.padding(horizontal = 4.dp), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun SettingsFooter() {
    Text(
        "开启跟随系统后，深色模式随系统设置切换；插件也使用此主题",
        modifier = Modifier.padding(horizontal = 4.dp),
        fontSize = 12.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
