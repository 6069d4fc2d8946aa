/*
 * Clicks through MainActivity's Compose screens while a HostStandIn serves the state loaded from
 * stubs/state.json, then checks what appears and what the host received or now holds. Each test
 * first pairs through the text field and waits for a known transcript line. UI waits use
 * compose.waitUntil for up to 10 s, and host checks poll host.state or StandIn.received through
 * awaitHost. Helpers scroll nodes into view before touching them, so a missing node fails the
 * test, and vertical bounds are compared to check list order.
 */
package com.elteren.grokdesk.remote

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import standin.HostStandIn

/** JOBS.md 6 to 20 and 24, clicked through MainActivity's screens against the host stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class ScreensTest {
    /**
     * Order 0 wraps the compose rule, so the view-model factory is reset before MainActivity
     * starts.
     */
    @get:Rule(order = 0)
    val standIn = StandIn()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var host: HostStandIn

    /**
     * Seeing a transcript line shows that the first snapshot has been drawn.
     */
    private fun pair() {
        host = standIn.start()
        compose.onNodeWithText("Pairing link or code").performTextInput(host.link)
        compose.onNodeWithText("Connect").performClick()
        shows("Why does login fail?")
    }

    /**
     * substring = true matches text that only contains the value, for labels that have extra
     * parts.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Exceptions thrown by the condition, such as a lookup that finds no match yet, count as
     * false, so polling goes on.
     */
    private fun awaitHost(condition: () -> Boolean) = compose.waitUntil(10_000) { runCatching(condition).getOrDefault(false) }

    /**
     * first throws when no workspace has that id; inside awaitHost that only means the condition
     * does not hold yet.
     */
    private fun workspace(id: String) = host.state.getJSONArray("workspaces").objects().first { it.getString("id") == id }

    /**
     * Returns null instead of throwing, so a deleted task can be checked for.
     */
    private fun thread(workspaceId: String, id: String): JSONObject? =
        workspace(workspaceId).getJSONArray("threads").objects().firstOrNull { it.getString("id") == id }

    /**
     * Scrolls the single matching node into view; no match, or several matches, fails the test.
     */
    private fun text(value: String): SemanticsNodeInteraction = compose.onNodeWithText(value).performScrollTo()

    private fun described(value: String): SemanticsNodeInteraction = compose.onNodeWithContentDescription(value).performScrollTo()

    /**
     * Opens a menu by its current label, then picks an item by its text.
     */
    private fun choose(menu: String, item: String) {
        text(menu).performClick()
        compose.onNodeWithText(item).performClick()
    }

    /**
     * This is the top edge in root coordinates, where a smaller value is higher on screen; it is
     * used to check list order.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun toProjects() {
        compose.onNodeWithContentDescription("Projects").performClick()
        shows("Phone app")
    }

    @Test
    fun browsesProjectsAndTasks() {
        pair()
        toProjects()
        // The list must put the pinned task above the newest one, and the newest above the
        // archived one.
        val pinned = compose.onNodeWithText("Draw new icons").fetchSemanticsNode().boundsInRoot.top
        val newest = compose.onNodeWithText("Fix the login screen").fetchSemanticsNode().boundsInRoot.top
        val archived = compose.onNodeWithText("Old spike").fetchSemanticsNode().boundsInRoot.top
        assertTrue(pinned < newest && newest < archived)
        text("Write the blog post").performClick()
        shows("Draft a post about the release")
        // Opening a task tells the host to select it.
        assertEquals("t-blog", standIn.received("select_thread").last().getString("threadID"))
        toProjects()
        // Index 1 is the second project's New task button, after which the host holds a second
        // thread in w-site.
        compose.onAllNodesWithText("New task")[1].performClick()
        awaitHost { workspace("w-site").getJSONArray("threads").length() == 2 }
        shows("Message")
        compose.onNodeWithContentDescription("Close task").performClick()
        shows("Phone app")
    }

    @Test
    fun managesATask() {
        pair()
        toProjects()
        val menu = "Task menu for Draw new icons"
        described(menu).performClick()
        compose.onNodeWithText("Rename").performClick()
        compose.onNodeWithText("Rename task").performTextClearance()
        // Saving an empty name sends nothing; only the later rename reaches the host.
        compose.onNodeWithText("Save name").performClick()
        described(menu).performClick()
        compose.onNodeWithText("Rename").performClick()
        compose.onNodeWithText("Rename task").performTextClearance()
        compose.onNodeWithText("Rename task").performTextInput("Draw new icons v2")
        compose.onNodeWithText("Save name").performClick()
        shows("Draw new icons v2")
        assertEquals(1, standIn.received("rename_thread").size)
        val renamed = "Task menu for Draw new icons v2"
        described(renamed).performClick()
        compose.onNodeWithText("Unpin").performClick()
        awaitHost { !thread("w-app", "t-icons")!!.getBoolean("isPinned") }
        described(renamed).performClick()
        compose.onNodeWithText("Archive").performClick()
        // Archiving moves the task below the Archived heading, and restoring moves it back above.
        compose.waitUntil(10_000) { top("Draw new icons v2") > top("Archived") }
        described(renamed).performClick()
        compose.onNodeWithText("Restore").performClick()
        compose.waitUntil(10_000) { top("Draw new icons v2") < top("Archived") }
        described(renamed).performClick()
        compose.onNodeWithText("Move to Web site").performClick()
        // After the move, the task sits under the Web site project and is deleted from there.
        compose.waitUntil(10_000) { top("Draw new icons v2") > top("Web site") }
        described(renamed).performClick()
        compose.onNodeWithText("Delete").performClick()
        awaitHost { thread("w-site", "t-icons") == null }
        gone("Draw new icons v2")
    }

    @Test
    fun managesAProject() {
        pair()
        toProjects()
        described("Project menu for Phone app").performClick()
        compose.onNodeWithText("Unpin project").performClick()
        awaitHost { !workspace("w-app").getBoolean("isPinned") }
        described("Project menu for Phone app").performClick()
        compose.onNodeWithText("Instructions").performClick()
        // The field is found by its current text to clear it, then by its label to type into it.
        compose.onNodeWithText("Use Kotlin.").performTextClearance()
        compose.onNodeWithText("Instructions for Phone app").performTextInput("Use Kotlin 2.")
        compose.onNodeWithText("Save").performClick()
        awaitHost { workspace("w-app").getString("projectInstructions") == "Use Kotlin 2." }
        described("Project menu for Phone app").performClick()
        compose.onNodeWithText("Archive all tasks").performClick()
        // optBoolean reads a missing isArchived as false, so every thread must have it set.
        awaitHost { workspace("w-app").getJSONArray("threads").objects().all { it.optBoolean("isArchived") } }
    }

    @Test
    fun readsTheTranscriptSendsAndCancels() {
        pair()
        // text() scrolls to each node, so this fails unless the cause, the checklist item, the
        // code, the search activity and the attachment are all rendered.
        listOf("Cause", "[x] refresh it", "refresh()", "Web searches · completed", "Attachment: login.log").forEach { text(it) }
        // A minute-long run keeps the task active, so the Stop button appears and can be used.
        host.runDelayMs = 60_000
        compose.onNodeWithText("Message").performTextInput("Add logging")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Stop").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Stop").performClick()
        awaitHost { host.state.getJSONArray("activities").objects().first { it.getString("threadID") == "t-login" }.getString("status") == "interrupted" }
        // Short runs finish quickly, so the reply to the next prompt appears.
        host.runDelayMs = 100
        compose.onNodeWithText("Message").performTextInput("And tests")
        compose.onNodeWithContentDescription("Send").performClick()
        shows("You asked: \"And tests\"", substring = true)
    }

    @Test
    fun branchesAndRetriesWithAnotherProvider() {
        pair()
        // Branches from the first entry, whose ID is e1.
        compose.onAllNodesWithText("Branch")[0].performScrollTo().performClick()
        awaitHost { standIn.received("branch_thread").isNotEmpty() }
        assertEquals("e1", standIn.received("branch_thread").single().getString("entryID"))
        toProjects()
        shows("Fix the login screen (branch)")
        compose.onNodeWithContentDescription("Back to task").performClick()
        text("Retry").performClick()
        // Retrying with another provider branches from the same entry and resends its text with
        // the chosen provider's ID.
        choose("Provider: Same", "Claude")
        compose.onNodeWithText("Branch and send").performClick()
        awaitHost { standIn.received("branch_and_send").isNotEmpty() }
        val sent = standIn.received("branch_and_send").single()
        assertEquals(listOf("e1", "Why does login fail?", "claude"), listOf(sent.getString("entryID"), sent.getString("text"), sent.getString("providerID")))
    }

    @Test
    fun worksTheHostsPromptQueue() {
        pair()
        // Keeps the run going so that newly sent prompts wait in the host's queue.
        host.runDelayMs = 60_000
        // Run next takes the queued prompt out of the list, so its remove button disappears.
        text("Run next").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Remove queued prompt Then add a test").fetchSemanticsNodes().isEmpty() }
        listOf("A", "B").forEach {
            compose.onNodeWithText("Message").performTextInput(it)
            compose.onNodeWithContentDescription("Send").performClick()
            shows(it)
        }
        described("Remove queued prompt A").performClick()
        // Removing A leaves only B, and Clear queue then leaves none.
        awaitHost { thread("w-app", "t-login")!!.getJSONArray("queuedPrompts").length() == 1 }
        text("Clear queue").performClick()
        awaitHost { thread("w-app", "t-login")!!.getJSONArray("queuedPrompts").length() == 0 }
    }

    @Test
    fun attachesFilesAndSendsTheirPaths() {
        pair()
        val file = File.createTempFile("notes", ".txt").apply { writeText("remember the milk") }
        compose.onNodeWithContentDescription("Attach files").performClick()
        val activity = compose.activity
        // The attach button starts a picker for a result, and the shadow hands back the temp
        // file's URI as if it had been chosen.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        shows("attachment · ready")
        compose.onNodeWithText("Message").performTextInput("Read this")
        compose.onNodeWithContentDescription("Send").performClick()
        awaitHost { standIn.received("prompt").isNotEmpty() }
        // The prompt text lists each attachment as "- @" followed by a path, and that path must
        // hold the picked file's content.
        val path = standIn.received("prompt").single().getString("text").substringAfter("- @")
        assertEquals("remember the milk", File(path).readText())

        compose.onNodeWithContentDescription("Attach files").performClick()
        // A file URI that cannot be read leaves a failed attachment, which disables Send until it
        // is removed.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File("/missing"))))
        shows("attachment · failed")
        compose.onNodeWithContentDescription("Send").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Remove attachment").performClick()
        gone("attachment · failed")
    }

    @Test
    fun dictatesAPromptAndShowsRecognizerErrors() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        pair()
        compose.onNodeWithText("Message").performTextInput("Please")
        compose.onNodeWithContentDescription("Dictate").performClick()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Recognized text is appended to the draft after a space.
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("make it blue")) })
        shows("Please make it blue")
        val noMatch = "No speech was recognized. Try speaking a little closer to the microphone."
        compose.onNodeWithContentDescription("Dictate").performClick()
        // Once speech is ready, a user stop followed by ERROR_NO_MATCH shows no message; the same
        // error without a stop does show it.
        recognizer.triggerOnReadyForSpeech(Bundle())
        compose.onNodeWithContentDescription("Stop dictation").performClick()
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        compose.onNodeWithContentDescription("Dictate").assertExists()
        compose.onAllNodesWithText(noMatch).assertCountEquals(0)
        compose.onNodeWithContentDescription("Dictate").performClick()
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        shows(noMatch)
    }

    @Test
    fun answersThePermissionRequest() {
        pair()
        text("Run shell command?")
        text("Allow once").performClick()
        gone("Run shell command?")
        // The chosen option goes back to the host as permission_response with its option ID.
        assertEquals("allow_once", standIn.received("permission_response").single().getString("permissionOptionID"))
    }

    @Test
    fun setsTheSessionControls() {
        pair()
        choose("Permissions: Ask", "Auto")
        shows("Permissions: Auto")
        choose("Routing: Auto", "Claude")
        shows("Routing: Claude")
        choose("Model: Default", "Fast")
        shows("Model: Fast")
        choose("Effort: Default", "High")
        shows("Effort: High")
        choose("Workflow: Build", "Plan")
        shows("Workflow: Plan")
        // The label shows the mode in lower case, although the menu item is capitalized.
        choose("Task workspace: shared", "Isolated")
        shows("Task workspace: isolated")
        // Tapping the checkpoint button raises the count it shows from 1 to 2.
        text("Checkpoint (1)").performClick()
        shows("Checkpoint (2)")
        // Handing off changes the task's provider label.
        choose("Hand off", "Claude for the rest of the task")
        shows("Provider: Claude")
        compose.onNodeWithText("Build").performClick()
        compose.onNodeWithText("Chat").performClick()
        shows("Workflow: Build")
    }

    @Test
    fun showsRefreshesAndResetsUsage() {
        pair()
        compose.onNodeWithText("Build").performClick()
        // The usage figures are matched as substrings of a longer line, and reset brings both to
        // 0%.
        shows("Grok: 42% · 10%", substring = true)
        text("Reset usage").performClick()
        shows("Grok: 0% · 0%", substring = true)
        text("Refresh usage").performClick()
        // Refresh has no visible change to wait on, so the check is that the host received
        // usage_refresh.
        awaitHost { standIn.received("usage_refresh").isNotEmpty() }
    }

    @Test
    fun showsRunsAndFleetAndOpensARunsTask() {
        pair()
        compose.onNodeWithText("Build").performClick()
        // Each text() call fails unless that run, fleet or automation line is shown.
        text("The model stopped.")
        text("Build box · linux · online · gpu, docker")
        text("2 automations · 1 diagnostic issues")
        // Tapping a run opens its task's transcript.
        text("Write the blog post").performClick()
        shows("Draft a post about the release")
    }

    @Test
    fun generatesCancelsAndShowsImagineCreations() {
        pair()
        compose.onNodeWithText("Imagine").performClick()
        // Keeps the generation pending long enough to cancel it.
        host.runDelayMs = 60_000
        compose.onNodeWithText("Imagine prompt").performTextInput("a blue square")
        compose.onNodeWithText("Generate").performClick()
        shows("Generating image…")
        text("Cancel").performClick()
        shows("Cancelled")
        host.runDelayMs = 100
        compose.onNodeWithText("Generate").performClick()
        compose.waitUntil(10_000) { host.state.getJSONArray("imagineItems").length() == 1 }
        val fileName = host.state.getJSONArray("imagineItems").getJSONObject(0).getString("fileName")
        // described throws until the creation's tile exists, so runCatching turns it into a poll.
        compose.waitUntil(10_000) { runCatching { described("Creation $fileName") }.isSuccess }
    }

    @Test
    fun searchesHistoryAndOpensAResult() {
        pair()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Search").performClick()
        compose.onNodeWithText("Search history").performTextInput("release")
        // Results show the task name, then the project, joined by a middle dot.
        compose.onNodeWithText("Write the blog post · Web site").performClick()
        shows("Draft a post about the release")
    }

    @Test
    fun checksAndDecidesTheHostUpdate() {
        pair()
        compose.onNodeWithText("Build").performClick()
        text("Check for update").performClick()
        // The check answers with a wait-until-idle choice, and Update anyway goes ahead and shows
        // the new version.
        shows("Wait until idle")
        text("Update anyway").performClick()
        shows("Mac update: 3.2.0")
    }

    @Test
    fun showsAndDismissesHostErrors() {
        pair()
        toProjects()
        // The thread is removed from the host's state only, so the UI still lists it and the next
        // command about it gets the host's error.
        remove(workspace("w-app").getJSONArray("threads"), "t-icons")
        described("Task menu for Draw new icons").performClick()
        compose.onNodeWithText("Unpin").performClick()
        shows("Unknown task t-icons.")
        compose.onNodeWithText("Dismiss").performClick()
        gone("Unknown task t-icons.")
    }

    private fun remove(threads: org.json.JSONArray, id: String) {
        // first throws if no thread has that id, and remove shifts the later elements down.
        threads.remove((0 until threads.length()).first { threads.getJSONObject(it).getString("id") == id })
    }
}
