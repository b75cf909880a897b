/*
 * Changes every setting through the Settings screen and checks the results. Each value must reach
 * Preferences and must show again in a newly launched activity. A second test checks that the
 * catalog URL saved here is the one Browse requests. Sliders and the text field are found by their
 * semantics actions rather than by their labels.
 */
package com.zallario

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.zallario.data.Preferences
import com.zallario.engine.ExecutionProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @get:Rule
    val server = MockWebServer()

    @get:Rule
    val workManager = FreshWorkManager()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * More than one node carries the text Settings, and the first one is clicked.
     */
    private fun openSettings() = compose.onAllNodesWithText("Settings")[0].performClick()

    @Test
    fun eachSettingIsStoredAndShownAgainAfterARestart() {
        openSettings()
        compose.onNodeWithText("NNAPI").performClick()
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // The first slider sets threads and the second sets gain, as the stored values checked
        // below show.
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(4f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        // The catalog URL field is the only node that accepts text, so it is found by that action
        // alone.
        compose.onNode(hasSetTextAction()).performTextReplacement("http://localhost:1/c.json")
        compose.onNodeWithText("Save").performClick()
        // Waiting for idle lets the saves finish before Preferences is read.
        compose.waitForIdle()

        val stored = Preferences(app)
        assertEquals(ExecutionProvider.NNAPI, stored.executionProvider)
        assertEquals(4, stored.numThreads)
        assertEquals(1.5f, stored.gain)
        assertEquals("http://localhost:1/c.json", stored.catalogUrl)

        // The first activity is closed and a new one is launched, so the values shown next come
        // from storage and not from the state already on screen.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            // Gain 1.5 is shown with two decimals as 1.50x.
            compose.waitForText("1.50x")
            compose.waitForText("4")
            compose.waitForText("http://localhost:1/c.json")
            compose.onNodeWithText("NNAPI").assertIsSelected()
        }
    }

    @Test
    fun catalogUrlSavedHereIsTheOneBrowseFetches() {
        // The catalog response is queued before the URL changes, because Browse requests the
        // catalog as soon as it opens.
        server.enqueue(MockResponse().setBody(catalogJson(server, Triple("alto", "Alto Voice", "soft"))))
        openSettings()
        compose.onNode(hasSetTextAction()).performTextReplacement(server.url("/mine.json").toString())
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Browse").performClick()
        compose.waitForText("Alto Voice")
        assertEquals("/mine.json", server.takeRequest().path)
    }
}
