/*
 * Test helpers that set up app state directly and drive the Compose UI for Robolectric tests. They
 * write the same preferences, files directory and "zallario.db" Room database the app reads, so
 * the data is in place before a screen loads it. FreshWorkManager is a JUnit rule that resets
 * WorkManager's static instance after each test. useModel depends on the rows and files written by
 * addDownloadedModel and writeSharedModels.
 */
package com.zallario

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.zallario.data.AppDatabase
import com.zallario.data.Preferences
import com.zallario.model.DownloadedModel
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The getter runs on every access, so it always returns the application of the test currently
 * running.
 */
val app: ZallaRioApp get() = ApplicationProvider.getApplicationContext()

/** Waits, letting the main looper and background work run, until [text] is on screen. */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** A catalog in CatalogResponse's form whose models download from [server]'s /models/<id>. */
fun catalogJson(server: MockWebServer, vararg models: Triple<String, String, String>) =
    models.joinToString(",", """{"version":1,"models":[""", "]}") { (id, name, tag) ->
        """{"id":"$id","name":"$name","description":"About $name","category":"Test","tags":["$tag"],
           "downloadUrl":"${server.url("/models/$id")}","sizeBytes":8,"version":1}"""
    }

/**
 * Points the app at [server]'s catalog, as the Settings screen does, on a device whose network is
 * validated (WorkManager runs network-bound work only then).
 */
fun useCatalogOf(server: MockWebServer) {
    Preferences(app).catalogUrl = server.url("/catalog.json").toString()
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // The capabilities are attached to the network active at this moment, which connectivity
    // checks then report as usable.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/**
 * WorkManager keeps its instance in a static field, which outlives Robolectric's new application
 * for each test; this drops it after the test, so the next one initialises its own.
 */
class FreshWorkManager : ExternalResource() {
    override fun after() {
        // Also clears any instance set through setDelegate, which would otherwise be returned
        // instead of a newly initialised default.
        WorkManagerImpl.setDelegate(null)
        // Reflection sets the private static field to null; if a WorkManager release renames the
        // field, this throws NoSuchFieldException.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    }
}

/**
 * Records a downloaded voice model as the download worker does; [voice] is the model file's
 * content, or null for a missing file. Call it before My Models is first opened.
 */
fun addDownloadedModel(id: String, name: String, voice: String?, downloadedAt: Long = System.currentTimeMillis()): DownloadedModel {
    // For id "a1", the path is filesDir/models/rvc-a1/generator.onnx.
    val file = File(app.filesDir, "models/rvc-$id/generator.onnx")
    if (voice != null) file.apply { parentFile!!.mkdirs() }.writeText(voice)
    // The recorded size is the file's byte length: 2 for the voice "hi", and 0 when nothing was
    // written.
    val model = DownloadedModel(id, name, "", "Test", "", null, file.absolutePath, file.length(), 1, downloadedAt)
    // This opens a separate Room instance on the app's database file and closes it right after the
    // insert.
    val db = Room.databaseBuilder(app, AppDatabase::class.java, "zallario.db").build()
    runBlocking { db.modelDao().insertModel(model) }
    db.close()
    return model
}

/** Writes both shared model files with [content]. */
fun writeSharedModels(content: String) = listOf("contentvec_v2.onnx", "rmvpe_v1.onnx").forEach {
    // Both files get identical content under filesDir/models/shared.
    File(app.filesDir, "models/shared/$it").apply { parentFile!!.mkdirs() }.writeText(content)
}

/** Makes the model named [name] active from My Models, then returns to Home. */
fun ComposeTestRule.useModel(name: String) {
    onNodeWithText("My Models").performClick()
    waitForText(name)
    // Requiring a sibling with the model's name picks the Use button in that model's row; onNode
    // fails if more than one node matches.
    onNode(hasText("Use") and hasAnySibling(hasText(name))).performClick()
    onNodeWithText("Home").performClick()
}
