/*
 * Refines a wrapped thread ordering so that threads it treats as equal are ordered newest
 * updatedAt first.
 */
package com.elteren.grokdesk.remote

internal class UpdatedAtComparator(
    private val previous: Comparator<RemoteThread>,
) : Comparator<RemoteThread> {
    override fun compare(a: RemoteThread, b: RemoteThread): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Arguments are swapped so a later updatedAt sorts earlier.
        return compareValues(b.updatedAt, a.updatedAt)
    }
}
