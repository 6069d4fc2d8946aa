/*
 * Checks that the detector turns the change between two consecutive remote snapshots into
 * notification signals, each with a kind, a key and a section. Each case builds both snapshots
 * with the helper, passes previous and current to inspect, and compares the keys in order. The
 * last case calls noteExplicitEvent first, so state kept inside the detector between calls shapes
 * what inspect returns.
 */
package com.elteren.grokdesk.remote

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskNotificationDetectorTest {
    /**
     * Builds JSON with at most one activity (id a1, thread t1), an optional permission whose
     * requestID is the given number, one imagine item per id, and an update status offering
     * version 2.0; a null status leaves activities empty.
     */
    private fun snapshot(
        status: String? = null,
        permission: Int? = null,
        items: List<String> = emptyList(),
        decision: Boolean = false,
    ) = RemoteSnapshot.fromJson(
        JSONObject(
            """{"activities": [${status?.let { """{"id": "a1", "workspaceID": "w1", "threadID": "t1", "threadTitle": "Fix", "status": "$it"}""" }.orEmpty()}],
            ${permission?.let { """"permission": {"requestID": $it, "title": "Run tests?"},""" }.orEmpty()}
            "imagineItems": [${items.joinToString { """{"id": "$it"}""" }}],
            "updateStatus": {"requiresDecision": $decision, "availableVersion": "2.0"}}""",
        ),
    )

    private fun TaskNotificationDetector.kinds(previous: RemoteSnapshot?, current: RemoteSnapshot) =
        inspect(previous, current).map { it.kind to it.key }

    @Test
    fun firstSnapshotGivesNothing() {
        assertTrue(TaskNotificationDetector().inspect(null, snapshot("failed", 1, listOf("i1"), true)).isEmpty())
    }

    @Test
    fun runTransitions() {
        val detector = TaskNotificationDetector()
        assertEquals(
            listOf(TaskNotificationKind.COMPLETED to "run:a1:completed"),
            detector.kinds(snapshot("running"), snapshot("completed")),
        )
        assertEquals(
            listOf(TaskNotificationKind.ATTENTION to "run:a1:waitingApproval"),
            detector.kinds(snapshot("running"), snapshot("waitingApproval")),
        )
        assertEquals(
            listOf(TaskNotificationKind.ATTENTION to "run:a1:interrupted"),
            detector.kinds(snapshot("running"), snapshot("interrupted")),
        )
        // An unchanged status and a move back to running raise nothing.
        assertTrue(detector.inspect(snapshot("failed"), snapshot("failed")).isEmpty())
        assertTrue(detector.inspect(snapshot("completed"), snapshot("running")).isEmpty())
    }

    @Test
    fun permissionImagineAndHostUpdate() {
        val detector = TaskNotificationDetector()
        // Only i2 is new, so i1 yields no imagine key; the expected order is permission, imagine,
        // then host update.
        val signals = detector.inspect(snapshot(items = listOf("i1")), snapshot(permission = 4, items = listOf("i1", "i2"), decision = true))
        assertEquals(listOf("permission:4", "imagine:i2", "host-update:2.0"), signals.map { it.key })
        assertEquals(listOf(RemoteSection.CHAT, RemoteSection.IMAGINE, RemoteSection.BUILD), signals.map { it.section })
        // A permission and a pending decision already present in the previous snapshot are not
        // reported again.
        assertTrue(detector.inspect(snapshot(permission = 4, decision = true), snapshot(permission = 4, decision = true)).isEmpty())
    }

    @Test
    fun anExplicitEventIsNotRepeatedFromTheSnapshot() {
        val detector = TaskNotificationDetector()
        detector.noteExplicitEvent(RemoteTaskEvent.fromJson(JSONObject(mapOf("eventKind" to "completed", "threadID" to "t1"))))
        // The explicit completed event for t1 suppresses the snapshot's completion once; the
        // identical call on the next line yields one signal.
        assertTrue(detector.inspect(snapshot("running"), snapshot("completed")).isEmpty())
        assertEquals(1, detector.inspect(snapshot("running"), snapshot("completed")).size)
    }
}
