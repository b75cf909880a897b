/*
 * Connects the home screen to a native voice-conversion engine. It passes the engine's state and
 * level flows through, and keeps pitch shift and mix in step across UI state, preferences and the
 * engine. A collector on the stored active model id looks up each downloaded model. It then either
 * loads the shared models and voice right away on IO, or first starts both shared downloads and
 * waits until both finish. Loads run one after another through loadJob, and each one ends by
 * posting an error text, or null for success, to statusMessage.
 */
package com.zallario.ui.home

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zallario.data.Preferences
import com.zallario.engine.EngineConfig
import com.zallario.engine.EngineState
import com.zallario.engine.NativeEngine
import com.zallario.model.ModelRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

@HiltViewModel
class HomeViewModel @Inject constructor(
    application: Application,
    private val engine: NativeEngine,
    private val repository: ModelRepository,
    private val preferences: Preferences
) : AndroidViewModel(application) {

    /**
     * These pass the engine's own flows through unchanged, so the UI observes engine values
     * directly.
     */
    val engineState: StateFlow<EngineState> = engine.state
    val inputLevel: StateFlow<Float> = engine.inputLevel
    val outputLevel: StateFlow<Float> = engine.outputLevel
    val latencyMs: StateFlow<Float> = engine.latencyMs

    /**
     * Seeded from preferences so the control opens at the last saved value; setPitchShift then
     * updates UI state, preferences and engine together.
     */
    private val _pitchShift = MutableStateFlow(preferences.pitchShift)
    val pitchShift: StateFlow<Float> = _pitchShift.asStateFlow()

    private val _mix = MutableStateFlow(preferences.mix)
    val mix: StateFlow<Float> = _mix.asStateFlow()

    private val _activeModelName = MutableStateFlow<String?>(null)
    val activeModelName: StateFlow<String?> = _activeModelName.asStateFlow()

    /**
     * Shows progress text while work runs, then the result of loadAllModels: an error text, or
     * null after a successful load.
     */
    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    /**
     * The latest load coroutine, which the next call to ensureSharedModelsAndLoad cancels and
     * waits for.
     */
    private var loadJob: Job? = null

    init {
        // Initialize engine if not already
        if (engine.state.value is EngineState.Uninitialized) {
            engine.initialize(
                EngineConfig(
                    executionProvider = preferences.executionProvider,
                    numThreads = preferences.numThreads,
                    pitchShift = preferences.pitchShift,
                    mix = preferences.mix,
                    gain = preferences.gain
                )
            )
        }

        // Observe active model changes
        viewModelScope.launch {
            // Runs for the life of viewModelScope, and every emitted id starts a new lookup and
            // load. A null id, or an id with no downloaded model, only clears the name; nothing is
            // unloaded here.
            preferences.activeModelIdFlow.collect { modelId ->
                if (modelId != null) {
                    val model = repository.getDownloadedModel(modelId)
                    if (model != null) {
                        _activeModelName.value = model.name
                        // The name is set before loading starts, so the UI shows the chosen model
                        // while the status still reads loading.
                        ensureSharedModelsAndLoad(model.localPath, model.id)
                    } else {
                        _activeModelName.value = null
                    }
                } else {
                    _activeModelName.value = null
                }
            }
        }

    }

    private fun ensureSharedModelsAndLoad(modelPath: String, modelId: String) {
        // Each load first cancels the one before and waits for it to end, so loads never overlap
        // and the newest selection is the voice the engine keeps.
        val previous = loadJob
        if (repository.isSharedModelsReady()) {
            _statusMessage.value = "Loading models..."
            loadJob = viewModelScope.launch(Dispatchers.IO) {
                // loadAllModels has no suspension points, so an older load already inside it
                // finishes before this one starts. Its withContext below then throws on
                // cancellation, so its stale status is never posted.
                previous?.cancelAndJoin()
                val error = loadAllModels(modelPath, modelId)
                withContext(Dispatchers.Main) {
                    _statusMessage.value = error
                }
            }
        } else {
            _statusMessage.value = "Downloading shared models..."
            Log.i(TAG, "Shared models not found, starting downloads")
            // Both downloads are started before waiting, so they can proceed together.
            repository.downloadSharedModel(
                url = CONTENTVEC_URL,
                filename = "contentvec_v2.onnx",
                expectedSize = CONTENTVEC_SIZE
            )
            repository.downloadSharedModel(
                url = RMVPE_URL,
                filename = "rmvpe_v1.onnx",
                expectedSize = RMVPE_SIZE
            )

            // Launched on viewModelScope's main dispatcher because this coroutine mostly suspends;
            // only the load itself moves to IO.
            loadJob = viewModelScope.launch {
                previous?.cancelAndJoin()
                // combine emits only after both flows have emitted once. With (true, false)
                // nothing passes the filter; (true, true) yields true, and first returns and stops
                // collecting.
                combine(
                    repository.observeSharedDownloadComplete("contentvec_v2.onnx"),
                    repository.observeSharedDownloadComplete("rmvpe_v1.onnx")
                ) { cv, rmvpe -> cv && rmvpe }
                    .filter { it }
                    .first()

                Log.i(TAG, "Shared model downloads complete, loading models")
                _statusMessage.value = "Loading models..."
                val error = withContext(Dispatchers.IO) {
                    loadAllModels(modelPath, modelId)
                }
                _statusMessage.value = error
            }
        }
    }

    /**
     * Load shared models (ContentVec + RMVPE) and voice model on IO thread.
     * Returns an error message if loading fails, null on success.
     */
    private fun loadAllModels(modelPath: String, modelId: String): String? {
        // Verify voice model file exists
        val modelFile = File(modelPath)
        // Checks run cheapest first: files on disk, then shared models, then the voice model. The
        // first failing step's message is returned and the later steps are skipped.
        if (!modelFile.exists()) {
            Log.e(TAG, "Voice model file not found: $modelPath")
            return "Voice model file missing — try re-downloading"
        }

        val cvPath = repository.getContentVecPath()
        val rmvpePath = repository.getRmvpePath()

        if (!File(cvPath).exists() || !File(rmvpePath).exists()) {
            Log.e(TAG, "Shared model files missing: cv=$cvPath rmvpe=$rmvpePath")
            return "Shared model files missing — try re-downloading"
        }

        // Shared models are loaded again on every call, even when only the voice model changed.
        val sharedOk = engine.loadSharedModels(cvPath, rmvpePath)
        if (!sharedOk) {
            Log.e(TAG, "Failed to load shared models (cv=$cvPath, rmvpe=$rmvpePath)")
            return "Failed to load shared models"
        }

        val voiceOk = engine.loadVoiceModel(modelPath, modelId)
        if (!voiceOk) {
            Log.e(TAG, "Failed to load voice model: $modelId (path=$modelPath, size=${modelFile.length()})")
            return "Failed to load voice model"
        }

        Log.i(TAG, "All models loaded, voice conversion active")
        return null
    }

    fun toggleAudio() {
        // Running stops audio, and Idle or Error start it, so the same control retries after an
        // error. Any other state, such as Uninitialized, does nothing.
        when (engine.state.value) {
            is EngineState.Running -> engine.stopAudio()
            is EngineState.Idle, is EngineState.Error -> engine.startAudio()
            else -> {}
        }
    }

    /**
     * No range check is made here, so the engine receives whatever value the caller passes.
     */
    fun setPitchShift(semitones: Float) {
        _pitchShift.value = semitones
        preferences.pitchShift = semitones
        engine.setPitchShift(semitones)
    }

    fun setMix(mix: Float) {
        _mix.value = mix
        preferences.mix = mix
        engine.setMix(mix)
    }

    /**
     * This only checks the permission; requesting it is left to the caller.
     */
    fun hasRecordPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            getApplication(), Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Only stores the id in preferences; it touches neither the engine nor this ViewModel's flows.
     */
    fun selectModel(modelId: String, modelName: String) {
        preferences.lastActiveModelId = modelId
    }

    /**
     * Unloads only the voice model; the shared models stay loaded in the engine.
     */
    fun clearModel() {
        engine.unloadVoiceModel()
        preferences.lastActiveModelId = null
        _activeModelName.value = null
    }

    /**
     * The framework cancels viewModelScope at this point, which ends the collector; audio is
     * stopped explicitly.
     */
    override fun onCleared() {
        super.onCleared()
        engine.stopAudio()
    }

    companion object {
        private const val TAG = "HomeViewModel"
        private const val CONTENTVEC_URL = "https://downloads.example/models/shared/contentvec_v2.onnx"
        private const val CONTENTVEC_SIZE = 121_917_307L
        private const val RMVPE_URL = "https://downloads.example/models/shared/rmvpe_v1.onnx"
        private const val RMVPE_SIZE = 361_688_443L
    }
}
