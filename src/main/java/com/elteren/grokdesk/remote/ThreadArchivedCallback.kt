/*
 * Passes the captured workspace id, the thread's id and the flag to setThreadArchived, so one
 * callback serves both archiving and unarchiving.
 */
package com.elteren.grokdesk.remote

internal class ThreadArchivedCallback(
    private val viewModel: RemoteViewModel,
    private val workspace: RemoteWorkspace
) : (RemoteThread, Boolean) -> Unit {
    override fun invoke(thread: RemoteThread, archived: Boolean) =
        viewModel.setThreadArchived(workspace.id, thread.id, archived)
}
