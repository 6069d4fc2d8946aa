/*
 * Pins or unpins the captured workspace through the view model, keyed by its id, according to the
 * given flag.
 */
package com.elteren.grokdesk.remote

internal class WorkspacePinnedCallback(
    private val viewModel: RemoteViewModel,
    private val workspace: RemoteWorkspace
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) =
        viewModel.setWorkspacePinned(workspace.id, it)
}
