/*
 * Forwards a move request to the view model as the captured workspace id, the thread's id and the
 * destination string unchanged.
 */
package com.elteren.grokdesk.remote

internal class MoveThreadCallback(
    private val viewModel: RemoteViewModel,
    private val workspace: RemoteWorkspace
) : (RemoteThread, String) -> Unit {
    override fun invoke(thread: RemoteThread, destination: String) =
        viewModel.moveThread(workspace.id, thread.id, destination)
}
