/*
 * Produces a new Compose mutable text state on each call, for use as a search query.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object EmptyQueryState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf(value = "")
}
