/*
 * Runs the Home screen under Robolectric and checks start and stop, the slider settings, the
 * active voice and model loading. A blocking mock server holds back the shared-model downloads, so
 * a test can act while they are under way and then release them. The compose rule runs collection
 * on a test dispatcher, so state the engine publishes from its own thread still reaches the
 * screen.
 */
package com.zallario

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.zallario.data.Preferences
import com.zallario.engine.EngineState
import com.zallario.engine.VoiceConversionService
import com.zallario.model.ModelDownloadWorker
import com.zallario.ui.home.HomeViewModel
import java.util.Collections
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @get:Rule
    val server = MockWebServer()

    @get:Rule
    val workManager = FreshWorkManager()

    /**
     * Flows collected on screen resume on the test thread, as they do on the main thread of a
     * device, so an engine reading published from a background thread is not lost to the screen.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * Grants through Robolectric's shadow application, so the next START click finds the
     * permission already held.
     */
    private fun grantMicrophone() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    @Test
    fun startAsksForTheMicrophoneThenTogglesAudioAndTheService() {
        // Without the permission, START only asks for RECORD_AUDIO and the status stays Ready.
        compose.onNodeWithText("START").performClick()
        assertEquals(Manifest.permission.RECORD_AUDIO,
            shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.single())
        compose.onNodeWithText("Ready").assertExists()

        grantMicrophone()
        compose.onNodeWithText("START").performClick()
        compose.waitForText("Passthrough")
        compose.waitForText("Latency: 21.3 ms")
        // nextStartedService pops the oldest recorded service start, so this checks that START
        // launched the conversion service.
        assertEquals(VoiceConversionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        compose.onNodeWithText("STOP").performClick()
        compose.waitForText("Ready")
        assertEquals(VoiceConversionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun pitchAndMixAreStoredForTheNextStart() {
        // The first slider is pitch and the second is mix, which the texts 5 st and 50% below
        // confirm.
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        compose.waitForText("5 st")
        compose.waitForText("50%")
        // A new Preferences reads the stored value, so this shows the slider change was saved and
        // is not held only on screen.
        assertEquals(5f, Preferences(app).pitchShift)
        assertEquals(0.5f, Preferences(app).mix)
    }

    @Test
    fun activeVoiceLoadsAndConvertsThenClears() {
        writeSharedModels("ONNX")
        addDownloadedModel("alto", "Alto Voice", "ONNX")
        grantMicrophone()
        compose.useModel("Alto Voice")
        compose.waitForText("Alto Voice")
        compose.onNodeWithText("START").performClick()
        compose.waitForText("Converting")

        // Clearing the voice returns the engine to passthrough and removes the stored active id.
        compose.onNodeWithContentDescription("Clear").performClick()
        compose.waitForText("None selected")
        compose.waitForText("Passthrough")
        assertNull(Preferences(app).lastActiveModelId)
        compose.onNodeWithText("My Models").performClick()
        compose.waitForText("Use")
        // In My Models the model is offered for use again and none is marked Active.
        compose.onNodeWithText("Active").assertDoesNotExist()
    }

    /**
     * Starts both shared downloads from a local server that answers once the returned latch is
     * released, saving each file as [target] names it. The Home screen's own requests for the same
     * files join these downloads under way instead of fetching again.
     */
    private fun sharedDownloadsUnderWay(target: (String) -> String): CountDownLatch {
        val release = CountDownLatch(1)
        // Each request blocks on the latch, so both downloads stay running until the test releases
        // it.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                release.await()
                return MockResponse().setBody("ONNX")
            }
        }
        useCatalogOf(server)
        // With ExistingWorkPolicy.KEEP, any later enqueue under the same unique name keeps the
        // work already queued, which is how Home's own request joins these.
        listOf("contentvec_v2.onnx", "rmvpe_v1.onnx").forEach { name ->
            WorkManager.getInstance(app).enqueueUniqueWork("download_shared_$name", ExistingWorkPolicy.KEEP,
                ModelDownloadWorker.buildSharedModelRequest(server.url("/$name").toString(), target(name), 4))
        }
        return release
    }

    @Test
    fun missingSharedModelsAreDownloadedBeforeTheVoiceLoads() {
        // The identity mapping saves each file under the name the app looks for.
        val release = sharedDownloadsUnderWay { it }
        addDownloadedModel("alto", "Alto Voice", "ONNX")
        grantMicrophone()
        compose.useModel("Alto Voice")
        compose.waitForText("Downloading shared models...")
        // While the shared models are still downloading, START runs audio in passthrough.
        compose.onNodeWithText("START").performClick()
        compose.waitForText("Passthrough")
        release.countDown()
        compose.waitForText("Converting")
        // Two requests, one for each shared file, show that Home did not fetch them a second time.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun aVoiceChosenWhileAnotherWaitsIsTheOnlyOneLoaded() {
        val release = sharedDownloadsUnderWay { it }
        addDownloadedModel("bass", "Bass Voice", "ONNX")
        addDownloadedModel("alto", "Alto Voice", "ONNX")
        grantMicrophone()
        // Every voice the engine reports while running, recorded on the thread that loads it.
        val voices = Collections.synchronizedList(mutableListOf<String?>())
        val engineState = ViewModelProvider(compose.activity)[HomeViewModel::class.java].engineState
        // The Unconfined dispatcher runs the collector on whatever thread emits, so each voice is
        // recorded when it is published and no dispatch is needed.
        val recorder = CoroutineScope(Dispatchers.Unconfined).launch {
            engineState.collect { (it as? EngineState.Running)?.let { running -> voices += running.activeVoiceId } }
        }
        compose.useModel("Bass Voice")
        compose.waitForText("Downloading shared models...")
        compose.useModel("Alto Voice")
        compose.onNodeWithText("START").performClick()
        release.countDown()
        compose.waitForText("Converting")
        recorder.cancel()
        // After distinct, the list holds null while nothing was loaded, then alto; bass never
        // appears, so the earlier choice was dropped while it waited.
        assertEquals(listOf(null, "alto"), voices.distinct())
    }

    @Test
    fun eachLoadFailureShowsItsMessage() {
        // Each shared file is saved under another name, so the files the app expects are still
        // missing after the downloads finish.
        val release = sharedDownloadsUnderWay { "elsewhere-$it" }
        // Gone Voice has no model file, as its message below shows, and Empty Voice has an empty
        // one.
        addDownloadedModel("gone", "Gone Voice", null)
        addDownloadedModel("empty", "Empty Voice", "")
        addDownloadedModel("alto", "Alto Voice", "ONNX")
        compose.useModel("Alto Voice")
        compose.waitForText("Downloading shared models...")
        release.countDown()
        compose.waitForText("Shared model files missing — try re-downloading")
        // Empty shared files now exist, so the missing-file check passes. Choosing Gone fails on
        // its own missing file, and choosing Alto then fails when the shared models are loaded.
        writeSharedModels("")
        compose.useModel("Gone Voice")
        compose.waitForText("Voice model file missing — try re-downloading")
        compose.useModel("Alto Voice")
        compose.waitForText("Failed to load shared models")
        writeSharedModels("ONNX")
        // With good shared files back, only the empty voice file can cause this failure.
        compose.useModel("Empty Voice")
        compose.waitForText("Failed to load voice model")
    }
}
