/*
 * Sends the given text to the view model as the captured workspace's instructions, keyed by the
 * workspace id.
 */
package com.elteren.grokdesk.remote

internal class WorkspaceInstructionsCallback(
    private val viewModel: RemoteViewModel,
    private val workspace: RemoteWorkspace
) : (String) -> Unit {
    override fun invoke(it: String) =
        viewModel.setWorkspaceInstructions(workspace.id, it)
}
