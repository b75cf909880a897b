package com.zallario.engine

/**
 * Immutable engine settings whose defaults equal the fallbacks Preferences returns for unset keys.
 */
data class EngineConfig(
    val executionProvider: ExecutionProvider = ExecutionProvider.CPU,
    val numThreads: Int = 2,
    val pitchShift: Float = 0f,
    val mix: Float = 1.0f,
    val gain: Float = 1.0f,
)
