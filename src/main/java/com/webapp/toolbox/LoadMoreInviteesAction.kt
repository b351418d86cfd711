/*
 * Zero-argument click action that calls the view model's loadInvitees each time it runs.
 */
package com.webapp.toolbox

internal class LoadMoreInviteesAction(
    private val vm: ToolboxViewModel
) : Function0<Unit> {
    override fun invoke(): Unit = vm.loadInvitees()
}
