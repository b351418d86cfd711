/*
 * Content for the login button's row. While the loading state is true it shows a 22dp progress
 * indicator in the onPrimary colour. Otherwise it shows the text "登录" at 18sp. The flag is read
 * inside invoke, so the label follows that state when it recomposes.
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

class LoginButtonLabel(
    private val loading: State<Boolean>
) : @Composable ((RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        if (loading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = MaterialTheme.colorScheme.onPrimary
            )
        } else {
            Text("登录", fontSize = 18.sp)
        }
    }
}
