package com.webapp.toolbox

// Switches back to the first tab.
internal class ClearSearchAction(private val vm: ToolboxViewModel) : () -> Unit {
    /**
     * This does nothing besides calling selectTab(0).
     */
    override fun invoke() = vm.selectTab(0)
}
