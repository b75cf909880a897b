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
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Kotlin side of the native voice-conversion library. The native side owns the audio stream and
 * the models; this object keeps the matching EngineState and runs VoiceConversionService while
 * audio is on.
 *
 * Model loads may be called from IO threads, the rest usually from Main. State changes happen
 * under [lock], so Starting and Stopping are only ever seen by collectors, never by another call.
 */
@Singleton
class NativeEngine @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val _state = MutableStateFlow<EngineState>(EngineState.Uninitialized)
    val state: StateFlow<EngineState> = _state.asStateFlow()

    /**
     * Linear peak levels in 0..1, published while Running and reset to 0 when audio stops.
     */
    private val _inputLevel = MutableStateFlow(0f)
    val inputLevel: StateFlow<Float> = _inputLevel.asStateFlow()

    private val _outputLevel = MutableStateFlow(0f)
    val outputLevel: StateFlow<Float> = _outputLevel.asStateFlow()

    private val _latencyMs = MutableStateFlow(0f)
    val latencyMs: StateFlow<Float> = _latencyMs.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Guards the fields below and every state change. It is never held across a model load, so a
     * slow load does not block start/stop on the main thread.
     */
    private val lock = Any()

    /**
     * Serialises model loads, and initialize (which resets them), so the fields below follow the
     * order the native side saw. Always taken before [lock], never after.
     */
    private val loadLock = Any()

    private var hasShared = false
    private var hasVoice = false
    private var activeVoiceId: String? = null

    /**
     * Bumped by every voice load and unload. A load that finds it changed when it returns was
     * overtaken by an unload, and undoes itself.
     */
    private var voiceSeq = 0L

    private var pollJob: Job? = null

    /**
     * Native init resets everything, loaded models included, so the Kotlin fields are reset too.
     * If audio is running it is stopped first. Ends in Idle, or Error if native init fails.
     */
    fun initialize(config: EngineConfig) {
        synchronized(loadLock) {
            synchronized(lock) {
                if (_state.value is EngineState.Running) stopLocked()
                hasShared = false
                hasVoice = false
                activeVoiceId = null
                val ok = nativeInit(
                    config.executionProvider.value,
                    config.numThreads,
                    config.pitchShift,
                    config.mix,
                    config.gain
                )
                _state.value = if (ok) {
                    EngineState.Idle
                } else {
                    Log.e(TAG, "Native init failed ($config)")
                    EngineState.Error("Engine failed to initialize")
                }
            }
        }
    }

    /**
     * Only acts from Idle or Error. On success the state is Running with whatever models are
     * loaded, level polling starts and the foreground service is started.
     */
    fun startAudio() {
        synchronized(lock) {
            val current = _state.value
            if (current !is EngineState.Idle && current !is EngineState.Error) return
            _state.value = EngineState.Starting
            if (!nativeStart()) {
                Log.e(TAG, "Native start failed")
                _state.value = EngineState.Error("Failed to start audio")
                return
            }
            _state.value = runningStateLocked()
            startPollingLocked()
            // Started under the lock so a concurrent stopAudio cannot stop it before it starts.
            try {
                ContextCompat.startForegroundService(
                    context, Intent(context, VoiceConversionService::class.java)
                )
            } catch (e: IllegalStateException) {
                // Thrown when the app may not start a foreground service (in the background on
                // API 31+). Audio keeps running; it just is not protected in the background.
                Log.w(TAG, "Could not start VoiceConversionService", e)
            }
        }
    }

    /**
     * No-op unless Running. Ends in Idle with levels and latency reset to 0.
     */
    fun stopAudio() {
        synchronized(lock) {
            if (_state.value !is EngineState.Running) return
            stopLocked()
        }
    }

    /**
     * A failed load leaves no shared models loaded. Returns whether they are loaded.
     */
    fun loadSharedModels(contentVecPath: String, rmvpePath: String): Boolean {
        synchronized(loadLock) {
            val ok = nativeLoadSharedModels(contentVecPath, rmvpePath)
            synchronized(lock) {
                hasShared = ok
                publishModelsLocked()
            }
            return ok
        }
    }

    /**
     * Replaces any loaded voice. A failed load leaves no voice loaded. Returns whether this voice
     * is loaded when the call returns, so false also when an unload came in during the load.
     */
    fun loadVoiceModel(path: String, modelId: String): Boolean {
        synchronized(loadLock) {
            val seq = synchronized(lock) { ++voiceSeq }
            val ok = nativeLoadVoiceModel(path)
            synchronized(lock) {
                if (seq != voiceSeq) {
                    // unloadVoiceModel ran meanwhile and already cleared the fields.
                    if (ok) nativeUnloadVoiceModel()
                    return false
                }
                hasVoice = ok
                activeVoiceId = if (ok) modelId else null
                publishModelsLocked()
            }
            return ok
        }
    }

    /**
     * Shared models stay loaded. Does not wait for a voice load in progress; that load undoes
     * itself when it returns.
     */
    fun unloadVoiceModel() {
        synchronized(lock) {
            voiceSeq++
            nativeUnloadVoiceModel()
            hasVoice = false
            activeVoiceId = null
            publishModelsLocked()
        }
    }

    fun setPitchShift(semitones: Float) {
        nativeSetPitchShift(semitones)
    }

    fun setMix(mix: Float) {
        nativeSetMix(mix)
    }

    fun setGain(gain: Float) {
        nativeSetGain(gain)
    }

    fun setExecutionProvider(provider: ExecutionProvider) {
        nativeSetExecutionProvider(provider.value)
    }

    fun setNumThreads(numThreads: Int) {
        nativeSetNumThreads(numThreads)
    }

    /**
     * Caller holds [lock] and the state is Running.
     */
    private fun stopLocked() {
        _state.value = EngineState.Stopping
        pollJob?.cancel()
        pollJob = null
        nativeStop()
        _state.value = EngineState.Idle
        _inputLevel.value = 0f
        _outputLevel.value = 0f
        _latencyMs.value = 0f
        context.stopService(Intent(context, VoiceConversionService::class.java))
    }

    private fun runningStateLocked(): EngineState.Running = EngineState.Running(
        isPassthrough = !(hasShared && hasVoice),
        hasSharedModels = hasShared,
        hasVoiceModel = hasVoice,
        activeVoiceId = activeVoiceId
    )

    /**
     * Re-emits Running with the current model fields; other states carry no model fields.
     */
    private fun publishModelsLocked() {
        if (_state.value is EngineState.Running) _state.value = runningStateLocked()
    }

    /**
     * Caller holds [lock]. The native reads happen outside the lock; publishing happens under it
     * after an isActive check, and stopLocked cancels under the same lock, so a poll that was
     * cancelled cannot overwrite the reset levels.
     */
    private fun startPollingLocked() {
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive) {
                val input = nativeGetInputLevel()
                val output = nativeGetOutputLevel()
                val latency = nativeGetLatencyMs()
                synchronized(lock) {
                    if (!isActive) return@launch
                    _inputLevel.value = input
                    _outputLevel.value = output
                    _latencyMs.value = latency
                }
                delay(POLL_INTERVAL_MS)
            }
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
