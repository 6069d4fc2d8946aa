/*
 * Selects the activity's thread in the view model by its workspace and thread ids, and only after
 * that call returns fires onDestinationSelected.
 */
package com.elteren.grokdesk.remote

internal class SelectActivityThreadAction(
    private val viewModel: RemoteViewModel,
    private val activity: RemoteRunActivity,
    private val onDestinationSelected: () -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.selectThread(activity.workspaceId, activity.threadId)
        onDestinationSelected()
    }
}
