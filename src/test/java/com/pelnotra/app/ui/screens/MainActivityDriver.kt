package com.pelnotra.app.ui.screens

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.PlaybackHost
import com.pelnotra.app.data.database.MusicDatabase
import com.pelnotra.app.ui.MainActivity
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/** Test helper: drives MainActivity's screens by their texts. */
internal class MainActivityDriver(val compose: ComposeTestRule) {
    /** The playback service the activity's player controller binds to. */
    val host = PlaybackHost.start()
    val scenario: ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    val viewModel: MusicViewModel
        get() {
            var vm: MusicViewModel? = null
            scenario.onActivity { vm = ViewModelProvider(it)[MusicViewModel::class.java] }
            return vm!!
        }

    /** Waits until a node shows [text] or is described by it, scrolling lazy lists to it; dumps the screens if none does. */
    fun waitFor(text: String, timeoutMs: Long = 20_000) = try {
        compose.waitUntil(timeoutMs) { scrollTo(text); compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        dump("waiting for $text")
        throw e
    }

    fun waitGone(text: String, timeoutMs: Long = 20_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** The clickable node showing exactly [text], else any showing it, else one containing it, else the icon described by it. */
    fun node(text: String): SemanticsNodeInteraction = listOf(
        hasText(text) and hasClickAction(),
        hasText(text),
        hasText(text, substring = true),
        hasContentDescription(text)
    ).map { compose.onAllNodes(it) }.first { it.fetchSemanticsNodes().isNotEmpty() }.onFirst()

    /** Brings a lazy list's row with [text] into composition. */
    fun scrollTo(text: String) {
        if (compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()) return
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        lists.fetchSemanticsNodes().indices.forEach { i -> runCatching { lists[i].performScrollToNode(hasText(text, substring = true)) } }
    }

    fun click(text: String, timeoutMs: Long = 20_000) {
        compose.waitUntil(timeoutMs) {
            scrollTo(text)
            compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
        }
        // A row below the window is scrolled into view first; one that then lies under the bottom
        // bar gets its own click action rather than a touch that the bar would take.
        node(text).performScrollToIfPossible().apply { runCatching { performSemanticsAction(SemanticsActions.OnClick) }.onFailure { performClick() } }
        compose.waitForIdle()
    }

    /** Opens the bottom bar's item [label] (a screen may show the same word elsewhere). */
    fun openTab(label: String) {
        compose.onAllNodes(hasText(label) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).onLast().performClick()
        compose.waitForIdle()
    }

    /** Types into the text field labelled [label], replacing what it holds. */
    fun type(label: String, text: String) {
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(text)
        compose.waitForIdle()
    }

    private fun SemanticsNodeInteraction.performScrollToIfPossible() = apply { runCatching { performScrollTo() } }

    fun dump(why: String) {
        val roots = compose.onAllNodes(androidx.compose.ui.test.isRoot())
        roots.fetchSemanticsNodes().indices.forEach { System.err.println("DUMP $why\n" + roots[it].printToString()) }
    }

    fun close() {
        scenario.close()
        host.stop()
        // The database is a static instance that outlives the test: the next one starts empty.
        kotlin.concurrent.thread { MusicDatabase.getDatabase(ApplicationProvider.getApplicationContext()).clearAllTables() }.join()
    }
}
