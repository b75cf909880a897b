/*
 * Checks the My Models screen against models added straight to storage. One test covers the order
 * of the list, the storage total and deletion. The other checks that deleting the active model
 * unloads it, forgets it and sends Home back to passthrough, while deleting any other model leaves
 * the active id alone.
 */
package com.zallario

import android.Manifest
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zallario.data.Preferences
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyModelsTest {

    @get:Rule
    val workManager = FreshWorkManager()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Several rows have a Delete button, so the right one is picked by a sibling that shows the
     * model's name.
     */
    private fun delete(name: String) =
        compose.onNode(hasContentDescription("Delete") and hasAnySibling(hasText(name))).performClick()

    @Test
    fun listsModelsNewestFirstWithTheStorageTheyUse() {
        // The old model is 1 shl 20 bytes (1 MiB) and the new one is 1 shl 19 bytes (0.5 MiB), so
        // the total shows 1.5 MB. Their downloadedAt values, 1000 and 2000, set which one is
        // newer.
        addDownloadedModel("old", "Old Voice", "x".repeat(1 shl 20), downloadedAt = 1_000)
        addDownloadedModel("new", "New Voice", "x".repeat(1 shl 19), downloadedAt = 2_000)
        compose.onNodeWithText("My Models").performClick()
        compose.waitForText("Storage used: 1.5 MB")
        compose.waitForText("Old Voice")
        // A smaller top coordinate means higher on screen; the unmerged tree gives the Text node
        // itself, not a merged row.
        val top = { name: String -> compose.onNodeWithText(name, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("New Voice") < top("Old Voice"))

        delete("Old Voice")
        compose.waitForText("Storage used: 0.5 MB")
        // Deleting a model also removes its folder under models/.
        assertFalse(File(app.filesDir, "models/rvc-old").exists())
        compose.waitForText("New Voice")
    }

    @Test
    fun deletingTheActiveModelUnloadsItAndForgetsIt() {
        writeSharedModels("ONNX")
        addDownloadedModel("alto", "Alto Voice", "ONNX")
        addDownloadedModel("bass", "Bass Voice", "ONNX")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.useModel("Alto Voice")
        compose.onNodeWithText("START").performClick()
        compose.waitForText("Converting")

        compose.onNodeWithText("My Models").performClick()
        delete("Bass Voice")
        compose.waitUntil { compose.onAllNodes(hasText("Bass Voice")).fetchSemanticsNodes().isEmpty() }
        // Deleting a model that is not active leaves the stored active id unchanged.
        assertEquals("alto", Preferences(app).lastActiveModelId)

        delete("Alto Voice")
        compose.waitForText("No models downloaded yet")
        assertNull(Preferences(app).lastActiveModelId)
        assertFalse(File(app.filesDir, "models/rvc-alto").exists())
        compose.onNodeWithText("Home").performClick()
        compose.waitForText("None selected")
        // Once the active model is deleted, Home shows no voice and audio falls back to
        // passthrough.
        compose.waitForText("Passthrough")
    }
}
