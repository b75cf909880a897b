package com.zallario.engine

/**
 * A Running created with defaults is passthrough with no models loaded and no active voice.
 */
sealed class EngineState {
    data object Uninitialized : EngineState()
    data object Idle : EngineState()
    data object Starting : EngineState()

    /**
     * Engine is running.
     *
     * @param isPassthrough Whether the engine is in passthrough mode.
     * @param hasSharedModels True if the shared models are loaded.
     * @param hasVoiceModel True if a voice model is loaded.
     * @param activeVoiceId The model ID of the currently-loaded voice (if any).
     */
    data class Running(
        val isPassthrough: Boolean = true,
        val hasSharedModels: Boolean = false,
        val hasVoiceModel: Boolean = false,
        val activeVoiceId: String? = null,
    ) : EngineState()
    data object Stopping : EngineState()
    data class Error(val message: String) : EngineState()
}
