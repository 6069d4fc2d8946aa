/*
 * Describes one Android update release: its version, APK URL, SHA-256 digest and notes.
 */
package com.elteren.grokdesk.remote

data class AndroidUpdateRelease(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val releaseNotes: String
)
