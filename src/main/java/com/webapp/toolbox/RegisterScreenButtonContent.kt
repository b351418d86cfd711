/*
 * Supplies the register button's row content, switching on the observed loading state between a 22
 * dp progress spinner in the theme's onPrimary color and the 18 sp label text.
 */
package com.webapp.toolbox

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class RegisterScreenButtonContent(
    private val loading: State<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading the State here makes the content recompose when loading flips.
        if (loading.value) {
            CircularProgressIndicator(Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary)
        } else {
            Text("注册", fontSize = 18.sp)
        }
    }
}
