/*
 * Takes a thread id, selects that thread within the captured workspace through the view model,
 * then calls onDestinationSelected.
 */
package com.elteren.grokdesk.remote

internal class SelectThreadCallback(
    private val viewModel: RemoteViewModel,
    private val workspace: RemoteWorkspace,
    private val onDestinationSelected: () -> Unit
) : (String) -> Unit {
    override fun invoke(it: String) {
        viewModel.selectThread(workspace.id, it)
        onDestinationSelected()
    }
}
