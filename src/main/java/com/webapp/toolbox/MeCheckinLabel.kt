/*
 * Content for the check-in button's row. While the loading state is true it shows a 16dp spinner
 * with a 2dp stroke; otherwise it shows status text at 13sp.
 */
package com.webapp.toolbox

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MeCheckinLabel(
    private val checkedIn: Boolean,
    private val checkinLoading: State<Boolean>
) : @Composable ((RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        if (checkinLoading.value) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        } else {
            // checkedIn is a plain Boolean fixed at construction, unlike the loading state. A
            // changed check-in status therefore needs a new label instance to appear.
            Text(if (checkedIn) "今日已签到" else "待签到", fontSize = 13.sp)
        }
    }
}
