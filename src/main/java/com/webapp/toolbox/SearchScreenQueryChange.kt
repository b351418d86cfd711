/*
 * Callback that writes each new search query string into the shared mutable state.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState

internal class SearchScreenQueryChange(
    private val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        query.value = value
    }
}
