/*
 * Renders a full-width, single-line outlined text field showing the shared query value. It has a
 * placeholder, a leading search icon and 16 dp rounded corners, and it uses the theme surface
 * color as its background whether focused or not.
 */
package com.webapp.toolbox

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Search box bound to the shared query state, so every edit goes through SearchScreenQueryChange.
 */
internal class SearchTextFieldContent(
    private val query: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        OutlinedTextField(
            value = query.value,
            onValueChange = remember(query) { SearchScreenQueryChange(query) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("빠른 검색") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = "검색") },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surface,
                unfocusedContainerColor = MaterialTheme.colorScheme.surface,
            ),
        )
    }
}
