/*
 * Page content is driven by the category list. Each page looks up its CategoryPluginState by
 * category id and shows a spinner, an error with retry, or an empty hint until items arrive.
 * Loading happens on demand: the current page and its neighbours are prefetched when the page
 * changes, each page's list asks for more at its end through observeListEnd, and
 * ensureInstalledStates runs whenever a page's state object changes. In PluginRow, tapping the
 * card and tapping the main button both call onLaunch.
 */
package com.webapp.toolbox

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.webapp.toolbox.data.CategoryPluginState
import com.webapp.toolbox.data.PluginItem
import com.webapp.toolbox.ui.ToolboxPurple

/**
 * Home tab: category chips above a pager with one plugin list per category.
 */
@Composable
internal fun HomeScreen(vm: ToolboxViewModel, launch: (PluginItem) -> Unit, uninstall: (PluginItem) -> Unit) {
    val categories = vm.categories.collectAsStateWithLifecycle()
    val categoryPlugins = vm.categoryPlugins.collectAsStateWithLifecycle()
    val installedPackages = vm.installedPackages.collectAsStateWithLifecycle()
    // pageCount is a lambda, so the pager follows the category list as it grows or shrinks without
    // the pager state being recreated.
    val pagerState = rememberPagerState(pageCount = { categories.value.size })
    val scope = rememberCoroutineScope()
    // The shown page and its neighbours are loaded whenever the page changes.
    LaunchedEffect(pagerState, categories.value) {
        // snapshotFlow emits the current page at start and then only when the page changes. Keying
        // the effect on categories.value also restarts the collector with the new list.
        snapshotFlow(CurrentPageGetter(pagerState)).collect(PrefetchAdjacentCategories(vm, categories))
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            // The chip content is remembered per categories, pagerState and scope, so the same
            // builder object is reused and invoked on each recomposition. The scope is passed for
            // coroutine work started from the chips.
            remember(categories, pagerState, scope) { CategoryChipsContent(categories, pagerState, scope) }()
        }
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            val categoryId = categories.value[page].id
            CategoryPage(vm, categoryId, categoryPlugins.value[categoryId], installedPackages, launch, uninstall)
        }
    }
}

@Composable
private fun CategoryPage(
    vm: ToolboxViewModel,
    categoryId: Int,
    state: CategoryPluginState?,
    installedPackages: State<Set<String>>,
    launch: (PluginItem) -> Unit,
    uninstall: (PluginItem) -> Unit
) {
    val listState = rememberLazyListState()
    // Restarted per category id, so a page that shows another category watches the end of its own
    // list.
    LaunchedEffect(listState, categoryId) { observeListEnd(listState, vm, categoryId) }
    // Re-run for each new state object, so ensureInstalledStates sees every freshly loaded batch.
    LaunchedEffect(state) { ensureInstalledStates(vm, state) }
    val items = state?.items.orEmpty()
    val itemContent = ItemContent(items, uninstall, launch, installedPackages)
    if (items.isEmpty()) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Order matters: an error wins over loaded, and a state that is neither, including
            // null, shows a spinner. Example: loaded true with no items shows the no-plugins text.
            when {
                state?.error != null -> {
                    Text(state.error, color = MaterialTheme.colorScheme.error)
                    Button(onClick = RetryAction(vm, categoryId)) { Text("重试") }
                }
                state?.loaded == true -> Text("暂无插件", color = MaterialTheme.colorScheme.onSurfaceVariant)
                else -> CircularProgressIndicator()
            }
        }
        // The early return skips the list, but the list state and both effects above stay in
        // composition while the empty view shows.
        return
    }
    LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(vertical = 8.dp)) {
        // Stable keys from ItemKeyFactory keep each row's state with its plugin when items are
        // inserted or reordered. LazyColumn requires these keys to be unique within the list.
        items(
            count = items.size,
            key = ItemKeyFactory(PluginIdKey, items),
            contentType = ItemContentTypeFactory(PluginContentType, items),
            itemContent = { itemContent(this, it) }
        )
        // A trailing row reflects paging: a spinner while more items load, otherwise a retry
        // button when the last load failed. Loading takes precedence over the error.
        if (state?.loading == true) {
            item { Box(Modifier.fillMaxWidth().padding(16.dp), Alignment.Center) { CircularProgressIndicator(Modifier.size(24.dp)) } }
        } else if (state?.error != null) {
            item {
                TextButton(onClick = RetryAction(vm, categoryId), modifier = Modifier.fillMaxWidth()) {
                    Text("加载失败，点击重试")
                }
            }
        }
    }
}

/**
 * One plugin: a tap on the row (or its button) launches it, installing it first when needed.
 */
@Composable
internal fun PluginRow(item: PluginItem, installed: Boolean, onUninstall: () -> Unit, onLaunch: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clickable(onClick = onLaunch),
        shape = RoundedCornerShape(16.dp)
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(ToolboxPurple),
                contentAlignment = Alignment.Center
            ) {
                // The avatar shows the first character of the name, and an empty name leaves the
                // box blank.
                Text(item.name.take(1), color = Color.White, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(item.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (item.description.isNotBlank()) {
                    Text(
                        item.description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Example: version "1.2" with pointsCost 30 reads "v1.2 · 30 积分". A cost of 0
                    // or less shows the free label instead.
                    Text(
                        "v${item.version} · " + if (item.pointsCost > 0) "${item.pointsCost} 积分" else "免费",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    if (installed) {
                        Text("已安装", style = MaterialTheme.typography.labelSmall, color = ToolboxPurple)
                    }
                }
            }
            // Uninstall is offered only for installed plugins, and the main button's label
            // switches between open and get.
            if (installed) {
                TextButton(onClick = onUninstall) { Text("卸载") }
            }
            Button(onClick = onLaunch) { Text(if (installed) "打开" else "获取") }
        }
    }
}
