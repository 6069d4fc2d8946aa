/*
 * Forwards a rename to the view model using the captured workspace id, the given thread's id and
 * the new title.
 */
package com.elteren.grokdesk.remote

internal class RenameThreadCallback(
    private val viewModel: RemoteViewModel,
    private val workspace: RemoteWorkspace
) : (RemoteThread, String) -> Unit {
    override fun invoke(thread: RemoteThread, title: String) =
        viewModel.renameThread(workspace.id, thread.id, title)
}
