package com.webapp.toolbox

/**
 * Invoking it has no effect; one shared instance serves every caller.
 */
private object NoOpCallback8 : () -> Unit {
    override fun invoke() = Unit
}
