/*
 * Each call creates a new email state holder that starts as an empty string.
 */
package com.webapp.toolbox

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object LoginEmailInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
