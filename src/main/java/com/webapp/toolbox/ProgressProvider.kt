/*
 * Wraps a fixed progress value so it can be passed as a provider.
 */
package com.webapp.toolbox

internal class ProgressProvider(
    private val progress: Float,
) : Function0<Float> {
    override operator fun invoke(): Float = progress
}
