/*
 * Pairs a file name with an array of byte chunks, where any slot may be null.
 */
package com.elteren.grokdesk.remote

internal data class MediaAssembly(val fileName: String, val chunks: Array<ByteArray?>)
