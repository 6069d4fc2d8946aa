/*
 * Starts a release download through updateManager and copies each progress report into
 * mutableState as a Downloading state; progress may be null.
 */
package com.elteren.grokdesk.remote

internal fun RemoteViewModel.downloadRelease(release: AndroidUpdateRelease) = updateManager.download(release) { progress: Float? ->
        // Publish download progress on the main thread.
        main.post {
            mutableState.value = mutableState.value.copy(
                updateState = AndroidUpdateState.Downloading(release, progress)
            )
        }
    }
