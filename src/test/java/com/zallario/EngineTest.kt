/*
 * Drives NativeEngine directly under Robolectric and checks how its state changes. Audio may start
 * only after initialize, and stopAudio moves a running engine to Idle. Loading models moves the
 * state between Running values. Files for the loads are written into the app's files folder, so a
 * test can supply missing, empty or filled files.
 */
package com.zallario

import com.zallario.engine.EngineConfig
import com.zallario.engine.EngineState
import com.zallario.engine.NativeEngine
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts with its own
     * uninitialised engine.
     */
    private val engine = NativeEngine(app)

    /**
     * Writes the text to a file in filesDir and returns its absolute path, the form the load calls
     * take.
     */
    private fun file(name: String, content: String) =
        File(app.filesDir, name).apply { writeText(content) }.absolutePath

    @Test
    fun audioStartsOnlyWhenInitialisedAndStopsOnlyWhenRunning() {
        // Before initialize, both startAudio and stopAudio leave the state Uninitialized.
        engine.startAudio()
        assertEquals(EngineState.Uninitialized, engine.state.value)
        engine.stopAudio()
        assertEquals(EngineState.Uninitialized, engine.state.value)

        engine.initialize(EngineConfig())
        engine.startAudio()
        assertEquals(EngineState.Running(), engine.state.value)
        // The latency is published from another thread some time after the start, so it is polled
        // every 10 ms for up to 5 seconds.
        val deadline = System.currentTimeMillis() + 5_000
        while (engine.latencyMs.value == 0f && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(21.33f, engine.latencyMs.value, 0.01f)

        engine.stopAudio()
        assertEquals(EngineState.Idle, engine.state.value)
        // Stopping also resets the published latency to zero.
        assertEquals(0f, engine.latencyMs.value)
    }

    @Test
    fun runningFollowsModelLoadsAndRefusesMissingOrEmptyFiles() {
        engine.initialize(EngineConfig())
        engine.startAudio()
        val model = file("voice.onnx", "ONNX")

        // The second path names a file that does not exist, so the shared load is refused and the
        // state stays as it was.
        assertFalse(engine.loadSharedModels(file("cv.onnx", "ONNX"), File(app.filesDir, "none").path))
        // An empty file is refused the same way a missing one is.
        assertFalse(engine.loadVoiceModel(file("empty.onnx", ""), "empty"))
        assertEquals(EngineState.Running(), engine.state.value)

        assertTrue(engine.loadVoiceModel(model, "alto"))
        assertEquals(EngineState.Running(true, false, true, "alto"), engine.state.value)
        assertTrue(engine.loadSharedModels(file("cv.onnx", "ONNX"), file("rmvpe.onnx", "ONNX")))
        assertEquals(EngineState.Running(false, true, true, "alto"), engine.state.value)

        engine.unloadVoiceModel()
        // Unloading the voice clears its id to null in the Running state.
        assertEquals(EngineState.Running(true, true, false, null), engine.state.value)

        // A new initialisation drops what the native side had loaded.
        engine.stopAudio()
        engine.initialize(EngineConfig())
        engine.startAudio()
        assertEquals(EngineState.Running(), engine.state.value)
    }
}
