/*
 * The three tab screens share one Material 3 Scaffold. The top bar title comes from the loaded
 * config, or app_name while config is null, and its two buttons switch screens through
 * vm.setScreen. The bottom bar is built from mainTabs, highlighting the entry whose index equals
 * selectedMainTab and sending taps to vm.selectTab. The caller's content is drawn inside the
 * Scaffold's padding.
 */
package com.webapp.toolbox

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * List order fixes each tab's index: "首页" is 0 and "我的" is 2, and that index is both sent to
 * vm.selectTab and compared with selectedMainTab.
 */
private val mainTabs = listOf("首页" to Icons.Filled.Home, "发现" to Icons.Filled.Explore, "我的" to Icons.Filled.Person)

/**
 * The frame of the three tab screens: a top bar with search and downloads, and the bottom tabs,
 * each of which calls vm.selectTab with its index.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MainScaffold(vm: ToolboxViewModel, selectedMainTab: Int, content: @Composable () -> Unit) {
    // config stays null until loaded, which is when the title falls back to the string resource.
    val config = vm.config.collectAsStateWithLifecycle()
    // The padding passed to content is the space the bars occupy; applying it to the Box keeps
    // content from sitting under them.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(config.value?.title ?: stringResource(R.string.app_name)) },
                actions = {
                    IconButton(onClick = { vm.setScreen(AppScreen.SEARCH) }) {
                        Icon(Icons.Filled.Search, contentDescription = "搜索")
                    }
                    IconButton(onClick = { vm.setScreen(AppScreen.DOWNLOADS) }) {
                        Icon(Icons.Filled.Download, contentDescription = "下载管理")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        bottomBar = {
            NavigationBar {
                // The highlight comes only from the selectedMainTab parameter, so a tap shows as
                // selected only after the caller passes the new index back in.
                mainTabs.forEachIndexed { index, (label, icon) ->
                    NavigationBarItem(
                        selected = selectedMainTab == index,
                        onClick = { vm.selectTab(index) },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(label) }
                    )
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) { content() }
    }
}

/**
 * Each time the lambda is composed it constructs MeScreenContent(vm) and invokes the result.
 */
internal fun meScaffoldContent(vm: ToolboxViewModel): @Composable () -> Unit = { MeScreenContent(vm)() }
