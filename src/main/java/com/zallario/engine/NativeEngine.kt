package com.zallario.engine

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Kotlin side of the native voice-conversion library. The native side owns the audio stream and
 * the models; this object keeps the matching EngineState and runs VoiceConversionService while
 * audio is on. Model loads come from IO threads, the rest from Main, so every method that changes
 * state is synchronized.
 */
@Singleton
class NativeEngine @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val _state = MutableStateFlow<EngineState>(EngineState.Uninitialized)
    val state: StateFlow<EngineState> = _state.asStateFlow()

    /**
     * Linear levels in 0..1 and the round-trip latency, read from the native side while Running
     * and reset to 0 when audio stops.
     */
    private val _inputLevel = MutableStateFlow(0f)
    val inputLevel: StateFlow<Float> = _inputLevel.asStateFlow()

    private val _outputLevel = MutableStateFlow(0f)
    val outputLevel: StateFlow<Float> = _outputLevel.asStateFlow()

    private val _latencyMs = MutableStateFlow(0f)
    val latencyMs: StateFlow<Float> = _latencyMs.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var pollJob: Job? = null

    private var hasSharedModels = false
    private var activeVoiceId: String? = null

    /**
     * Native init drops any loaded models, so the Kotlin side forgets them too. Ends in Idle, or
     * Error if the native side fails.
     */
    @Synchronized
    fun initialize(config: EngineConfig) {
        hasSharedModels = false
        activeVoiceId = null
        val ok = nativeInit(
            config.executionProvider.value,
            config.numThreads,
            config.pitchShift,
            config.mix,
            config.gain
        )
        _state.value = if (ok) EngineState.Idle else EngineState.Error("Engine failed to initialize")
    }

    /**
     * Acts only from Idle or Error. Running reports the models loaded so far; the foreground
     * service keeps conversion going while the app is in the background.
     */
    @Synchronized
    fun startAudio() {
        val current = _state.value
        if (current !is EngineState.Idle && current !is EngineState.Error) return
        _state.value = EngineState.Starting
        if (!nativeStart()) {
            Log.e(TAG, "Native audio start failed")
            _state.value = EngineState.Error("Failed to start audio")
            return
        }
        _state.value = runningState()
        pollJob = scope.launch { pollLevels() }
        ContextCompat.startForegroundService(context, Intent(context, VoiceConversionService::class.java))
    }

    /**
     * Acts only while Running; ends in Idle with levels and latency back at 0.
     */
    @Synchronized
    fun stopAudio() {
        if (_state.value !is EngineState.Running) return
        _state.value = EngineState.Stopping
        pollJob?.cancel()
        pollJob = null
        nativeStop()
        _inputLevel.value = 0f
        _outputLevel.value = 0f
        _latencyMs.value = 0f
        _state.value = EngineState.Idle
        context.stopService(Intent(context, VoiceConversionService::class.java))
    }

    /**
     * Returns whether ContentVec and RMVPE are loaded; a failed load leaves neither loaded.
     */
    @Synchronized
    fun loadSharedModels(contentVecPath: String, rmvpePath: String): Boolean {
        hasSharedModels = nativeLoadSharedModels(contentVecPath, rmvpePath)
        publishModels()
        return hasSharedModels
    }

    /**
     * Replaces any loaded voice; a failed load leaves no voice loaded.
     */
    @Synchronized
    fun loadVoiceModel(path: String, modelId: String): Boolean {
        val ok = nativeLoadVoiceModel(path)
        activeVoiceId = if (ok) modelId else null
        publishModels()
        return ok
    }

    /**
     * Shared models stay loaded for the next voice.
     */
    @Synchronized
    fun unloadVoiceModel() {
        nativeUnloadVoiceModel()
        activeVoiceId = null
        publishModels()
    }

    fun setPitchShift(semitones: Float) = nativeSetPitchShift(semitones)

    fun setMix(mix: Float) = nativeSetMix(mix)

    fun setGain(gain: Float) = nativeSetGain(gain)

    fun setExecutionProvider(provider: ExecutionProvider) = nativeSetExecutionProvider(provider.value)

    fun setNumThreads(numThreads: Int) = nativeSetNumThreads(numThreads)

    /**
     * Passthrough until both the shared models and a voice are loaded.
     */
    private fun runningState() = EngineState.Running(
        isPassthrough = !(hasSharedModels && activeVoiceId != null),
        hasSharedModels = hasSharedModels,
        hasVoiceModel = activeVoiceId != null,
        activeVoiceId = activeVoiceId,
    )

    /**
     * Only Running carries the model fields, so other states are left as they are.
     */
    private fun publishModels() {
        if (_state.value is EngineState.Running) _state.value = runningState()
    }

    /**
     * Publishes under the engine's lock, which stopAudio holds while it cancels this job, so a
     * stopped engine never shows a late reading.
     */
    private suspend fun CoroutineScope.pollLevels() {
        while (isActive) {
            synchronized(this@NativeEngine) {
                if (isActive) {
                    _inputLevel.value = nativeGetInputLevel()
                    _outputLevel.value = nativeGetOutputLevel()
                    _latencyMs.value = nativeGetLatencyMs()
                }
            }
            delay(POLL_INTERVAL_MS)
        }
    }

    private external fun nativeInit(
        executionProvider: Int,
        numThreads: Int,
        pitchShift: Float,
        mix: Float,
        gain: Float
    ): Boolean

    private external fun nativeStart(): Boolean
    private external fun nativeStop()
    private external fun nativeLoadSharedModels(contentVecPath: String, rmvpePath: String): Boolean
    private external fun nativeLoadVoiceModel(path: String): Boolean
    private external fun nativeUnloadVoiceModel()
    private external fun nativeSetPitchShift(semitones: Float)
    private external fun nativeSetMix(mix: Float)
    private external fun nativeSetGain(gain: Float)
    private external fun nativeSetExecutionProvider(provider: Int)
    private external fun nativeSetNumThreads(numThreads: Int)
    private external fun nativeGetInputLevel(): Float
    private external fun nativeGetOutputLevel(): Float
    private external fun nativeGetLatencyMs(): Float

    companion object {
        private const val TAG = "NativeEngine"
        private const val POLL_INTERVAL_MS = 50L

        init {
            System.loadLibrary("zallario_engine")
        }
    }
}
