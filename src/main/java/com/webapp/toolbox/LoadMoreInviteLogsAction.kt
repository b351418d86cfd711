/*
 * Zero-argument click action that calls the view model's loadInviteLogs each time it runs.
 */
package com.webapp.toolbox

internal class LoadMoreInviteLogsAction(
    private val vm: ToolboxViewModel
) : Function0<Unit> {
    override fun invoke(): Unit = vm.loadInviteLogs()
}
