/*
 * Drives the Browse screen against a mock server. Each test queues responses in the order the app
 * requests them: the catalog first, then a model file. The tests cover listing and search,
 * downloading into the app's files folder, falling back to the bundled catalog, HTTP failures and
 * cancelling. Waits are used wherever the UI updates after network work in the background.
 */
package com.zallario

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.util.concurrent.TimeUnit
import okio.Buffer
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowseTest {

    @get:Rule
    val server = MockWebServer()

    @get:Rule
    val workManager = FreshWorkManager()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The catalog is queued before Browse is clicked, because opening the screen fires the catalog
     * request; each Triple becomes one model in the served JSON.
     */
    private fun openBrowse(vararg models: Triple<String, String, String>) {
        server.enqueue(MockResponse().setBody(catalogJson(server, *models)))
        useCatalogOf(server)
        compose.onNodeWithText("Browse").performClick()
    }

    @Test
    fun servedCatalogIsListedAndSearchNarrowsIt() {
        openBrowse(Triple("alto", "Alto Voice", "soft"), Triple("bass", "Bass Voice", "deep"))
        // Waiting for a listed model first makes sure the catalog request has happened, so
        // takeRequest returns it without blocking.
        compose.waitForText("Bass Voice")
        assertEquals("/catalog.json", server.takeRequest().path)
        compose.waitForText("Alto Voice")

        // The query DEEP matches only the description deep of Bass Voice, so search ignores letter
        // case and looks at descriptions as well as names.
        compose.onNodeWithText("Search models").performTextInput("DEEP")
        compose.waitUntil { compose.onAllNodesWithText("Alto Voice").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Bass Voice")
    }

    @Test
    fun downloadStoresTheFileAndShowsTheModelAsDownloaded() {
        openBrowse(Triple("alto", "Alto Voice", "soft"))
        // This second queued response answers the model download, which comes after the catalog
        // request.
        server.enqueue(MockResponse().setBody("ONNXDATA"))
        compose.waitForText("Download")
        compose.onNodeWithText("Download").performClick()
        compose.waitForText("Downloaded")

        // The model with id alto is stored under models/rvc-alto in the app's files folder.
        val file = File(app.filesDir, "models/rvc-alto/generator.onnx")
        assertEquals("ONNXDATA", file.readText())
        compose.onNodeWithText("My Models").performClick()
        compose.waitForText("Alto Voice")
    }

    @Test
    fun catalogThatDoesNotParseFallsBackToTheBundledOne() {
        // This JSON is valid, but its model has only an id, so parsing it as a catalog fails and
        // the bundled catalog, which lists Deep Narrator, is shown.
        server.enqueue(MockResponse().setBody("""{"version":1,"models":[{"id":"x"}]}"""))
        useCatalogOf(server)
        compose.onNodeWithText("Browse").performClick()
        compose.waitForText("Deep Narrator")
    }

    @Test
    fun unreachableCatalogFallsBackToTheBundledOne() {
        useCatalogOf(server)
        // The catalog URL is set first and the server is shut down after, so the request points at
        // a port that refuses the connection.
        server.shutdown()
        compose.onNodeWithText("Browse").performClick()
        compose.waitForText("Deep Narrator")
    }

    @Test
    fun httpErrorFailsTheDownloadAtOnce() {
        openBrowse(Triple("alto", "Alto Voice", "soft"))
        server.enqueue(MockResponse().setResponseCode(404))
        compose.waitForText("Download")
        compose.onNodeWithText("Download").performClick()
        compose.waitForText("Failed: HTTP 404")
        // Two requests means one for the catalog and exactly one for the file, so a 404 gives no
        // retry.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun cancelReturnsARunningDownloadToIdle() {
        openBrowse(Triple("alto", "Alto Voice", "soft"))
        // The body is 1 shl 20 = 1,048,576 bytes, sent at 64 KiB per second, so the transfer takes
        // about 16 seconds and is still running when Cancel is clicked.
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(1 shl 20))).throttleBody(64 * 1024, 1, TimeUnit.SECONDS))
        compose.waitForText("Download")
        compose.onNodeWithText("Download").performClick()
        compose.waitForText("100%")
        compose.onNodeWithText("Cancel").performClick()
        compose.waitForText("Download")
        // A cancelled download leaves no file at the model's final path.
        assertEquals(false, File(app.filesDir, "models/rvc-alto/generator.onnx").exists())
    }
}
