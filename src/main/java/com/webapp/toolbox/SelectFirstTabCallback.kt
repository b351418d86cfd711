/*
 * A file-private callback that selects tab index 0 on the view model.
 */
package com.webapp.toolbox

private class SelectFirstTabCallback(private val vm: ToolboxViewModel) : () -> Unit {
    override fun invoke() = vm.selectTab(0)
}
