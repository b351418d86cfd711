/*
 * Zero-argument callback that asks the view model to retry one category.
 */
package com.webapp.toolbox

internal class RetryAction(private val vm: ToolboxViewModel, private val categoryId: Int) : () -> Unit {
    override fun invoke() = vm.retryCategory(categoryId)
}
