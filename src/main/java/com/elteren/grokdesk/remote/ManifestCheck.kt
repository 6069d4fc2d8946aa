/*
 * Passes the manifest URL straight to updateManager's check.
 */
package com.elteren.grokdesk.remote

internal fun RemoteViewModel.checkManifest(manifestUrl: String) = updateManager.check(manifestUrl)
