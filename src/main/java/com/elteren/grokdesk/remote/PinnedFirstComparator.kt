/*
 * Orders threads with pinned ones first by comparing the arguments' flags in reverse.
 */
package com.elteren.grokdesk.remote

internal class PinnedFirstComparator : Comparator<RemoteThread> {
    override fun compare(a: RemoteThread, b: RemoteThread): Int =
        compareValues(b.isPinned, a.isPinned)
}
