/*
 * Composable button whose click calls StorageAccess.request with the captured context.
 */
package com.webapp.toolbox

import android.app.Activity
import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class StorageButton(private val context: Context) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A click does nothing if the context is not an Activity, because the safe cast yields
        // null.
        Button(
            onClick = {
                (context as? Activity)?.let { StorageAccess.request(it) }
            }
        ) { Text(text = "管理员") }
    }
}
