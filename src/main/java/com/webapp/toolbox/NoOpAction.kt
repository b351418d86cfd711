/*
 * A shared action that does nothing when it is invoked.
 */
package com.webapp.toolbox

internal object NoOpAction : Function0<Unit> {
    override operator fun invoke() {
    }
}
