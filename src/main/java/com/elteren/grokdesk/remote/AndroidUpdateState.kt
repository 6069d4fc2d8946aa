/*
 * Keeps the update flow as a sealed set of states, so a when over them can cover every case;
 * Available, Downloading, Ready, NeedsInstallPermission and InstallRequested carry the release,
 * and Ready and NeedsInstallPermission also hold the downloaded APK file.
 */
package com.elteren.grokdesk.remote

import java.io.File

sealed interface AndroidUpdateState {
    data object Idle : AndroidUpdateState

    data object Checking : AndroidUpdateState

    data object UpToDate : AndroidUpdateState

    data class Available(
        val release: AndroidUpdateRelease
    ) : AndroidUpdateState

    data class Downloading(
        val release: AndroidUpdateRelease,
        val progress: Float?
    ) : AndroidUpdateState

    data class Ready(
        val release: AndroidUpdateRelease,
        val apk: File
    ) : AndroidUpdateState

    data class NeedsInstallPermission(
        val release: AndroidUpdateRelease,
        val apk: File
    ) : AndroidUpdateState

    data class InstallRequested(
        val release: AndroidUpdateRelease
    ) : AndroidUpdateState

    /**
     * Holds only a message, so the release that failed is not kept.
     */
    data class Error(
        val message: String
    ) : AndroidUpdateState
}
