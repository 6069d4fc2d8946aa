/*
 * Passes the captured workspace id, the thread's id and the flag to setThreadPinned, so one
 * callback serves both pinning and unpinning.
 */
package com.elteren.grokdesk.remote

internal class ThreadPinnedCallback(
    private val viewModel: RemoteViewModel,
    private val workspace: RemoteWorkspace
) : (RemoteThread, Boolean) -> Unit {
    override fun invoke(thread: RemoteThread, pinned: Boolean) =
        viewModel.setThreadPinned(workspace.id, thread.id, pinned)
}
