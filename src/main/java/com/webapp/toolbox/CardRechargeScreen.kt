/*
 * Lays out the recharge screen around the ViewModel's config: the redeem card, an optional notice
 * and an optional purchase button. Each optional part stays hidden while its config text is null
 * or blank. The code input, submitting flag, result and error are remembered here and handed to
 * CardRechargeContent, so they survive recomposition but reset when the screen leaves composition.
 * The back arrow calls vm.selectTab(2).
 */
package com.webapp.toolbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.webapp.toolbox.data.CardRechargeResult

/** Card-code recharge: the redeem form, the config's notice and the link where codes are sold. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CardRechargeScreen(vm: ToolboxViewModel) {
    // The config value can be null before it loads. The notice and the link then read as empty
    // strings and stay hidden until it arrives.
    val config = vm.config.collectAsStateWithLifecycle()
    val uriHandler = LocalUriHandler.current
    val code = remember { CardRechargeCodeState() }
    val submitting = remember { CardRechargeSubmitting() }
    val result = remember { mutableStateOf<CardRechargeResult?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("卡密充值") },
                navigationIcon = { IconButton(onClick = { vm.selectTab(2) }) { BackIcon() } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            CardContainer(PaddingValues(0.dp)) {
                // CardRechargeContent returns a composable that is invoked at once. The card is
                // given zero padding here.
                CardRechargeContent(code, vm, submitting, result, error)()
            }
            val notice = config.value?.cardRechargeNotice.orEmpty()
            if (notice.isNotBlank()) {
                Text(notice, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            val url = config.value?.cardRechargeUrl.orEmpty()
            if (url.isNotBlank()) {
                // runCatching drops any exception openUri throws, for example when no app can open
                // the link, so a bad URL does nothing instead of crashing the screen.
                OutlinedButton(onClick = { runCatching { uriHandler.openUri(url) } }, modifier = Modifier.fillMaxWidth()) {
                    Text("购买卡密")
                }
            }
        }
    }
}
