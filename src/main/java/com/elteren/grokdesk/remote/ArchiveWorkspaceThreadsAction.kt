/*
 * Invoking it asks the view model to archive threads of the workspace captured at construction,
 * passing only its id.
 */
package com.elteren.grokdesk.remote

internal class ArchiveWorkspaceThreadsAction(
    private val viewModel: RemoteViewModel,
    private val workspace: RemoteWorkspace
) : () -> Unit {
    override fun invoke() =
        viewModel.archiveWorkspaceThreads(workspace.id)
}
