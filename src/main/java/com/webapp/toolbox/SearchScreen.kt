package com.webapp.toolbox

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.webapp.toolbox.data.PluginItem

/**
 * Search over the plugins of the categories loaded so far; an empty query lists them all.
 */
internal fun searchPluginContent(vm: ToolboxViewModel): @Composable ((PluginItem) -> Unit, (PluginItem) -> Unit) -> Unit =
    { launch, uninstall ->
        val query = remember(calculation = EmptyQueryState)
        val plugins = vm.plugins.collectAsStateWithLifecycle()
        val installedPackages = vm.installedPackages.collectAsStateWithLifecycle()
        val searchIndex = rememberUpdatedState(buildSearchIndex(plugins))
        val results = rememberUpdatedState(searchResults(query, searchIndex))
        LaunchedEffect(results.value) { vm.ensureInstalledStates(results.value) }
        Column(Modifier.fillMaxSize().padding(top = 8.dp)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                remember(vm) { SearchIconContent(vm) }()
                Box(Modifier.weight(1f).padding(end = 8.dp)) { remember(query) { SearchTextFieldContent(query) }() }
            }
            LazyColumn(Modifier.fillMaxSize(), content = SearchResultsList(results, uninstall, launch, installedPackages))
        }
    }

@Composable
internal fun SearchEmptyResultMessage() {
    Text(
        "没有找到相关插件",
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
