/*
 * Keeps user settings in a private SharedPreferences file and exposes them as typed properties,
 * each read straight from storage on every access and written asynchronously with apply().
 * Defaults stand in for keys that were never written. Only the active model ID is also mirrored
 * into a StateFlow, so observers can react when it changes.
 */
package com.zallario.data

import android.content.Context
import android.content.SharedPreferences
import com.zallario.engine.ExecutionProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class Preferences @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("zallario_prefs", Context.MODE_PRIVATE)

    /**
     * Seeded from storage once, at construction; only the lastActiveModelId setter updates it
     * afterwards, so collectors see changes made through that setter.
     */
    private val _activeModelIdFlow = MutableStateFlow(prefs.getString(KEY_MODEL_ID, null))
    val activeModelIdFlow: StateFlow<String?> = _activeModelIdFlow.asStateFlow()

    /**
     * Stored as ExecutionProvider.value. A missing key reads as CPU's value, and an unknown number
     * also falls back to CPU.
     */
    var executionProvider: ExecutionProvider
        get() = ExecutionProvider.entries
            .find { it.value == prefs.getInt(KEY_EXEC_PROVIDER, ExecutionProvider.CPU.value) }
            ?: ExecutionProvider.CPU
        set(value) = prefs.edit().putInt(KEY_EXEC_PROVIDER, value.value).apply()

    /**
     * These defaults (2 threads, 0 pitch shift, mix and gain of 1.0) match EngineConfig's
     * defaults.
     */
    var numThreads: Int
        get() = prefs.getInt(KEY_NUM_THREADS, 2)
        set(value) = prefs.edit().putInt(KEY_NUM_THREADS, value).apply()

    var pitchShift: Float
        get() = prefs.getFloat(KEY_PITCH_SHIFT, 0f)
        set(value) = prefs.edit().putFloat(KEY_PITCH_SHIFT, value).apply()

    var mix: Float
        get() = prefs.getFloat(KEY_MIX, 1.0f)
        set(value) = prefs.edit().putFloat(KEY_MIX, value).apply()

    var gain: Float
        get() = prefs.getFloat(KEY_GAIN, 1.0f)
        set(value) = prefs.edit().putFloat(KEY_GAIN, value).apply()

    var lastActiveModelId: String?
        get() = prefs.getString(KEY_MODEL_ID, null)
        set(value) {
            // Putting null removes the key, so later reads return null, and the flow is set to
            // null too.
            prefs.edit().putString(KEY_MODEL_ID, value).apply()
            _activeModelIdFlow.value = value
        }

    /**
     * A stored URL wins; with none stored, the getter returns DEFAULT_CATALOG_URL without writing
     * it.
     */
    var catalogUrl: String
        get() = prefs.getString(KEY_CATALOG_URL, null) ?: DEFAULT_CATALOG_URL
        set(value) = prefs.edit().putString(KEY_CATALOG_URL, value).apply()

    companion object {
        private const val KEY_EXEC_PROVIDER = "exec_provider"
        private const val KEY_NUM_THREADS = "num_threads"
        private const val KEY_PITCH_SHIFT = "pitch_shift"
        private const val KEY_MIX = "mix"
        private const val KEY_GAIN = "gain"
        private const val KEY_MODEL_ID = "last_model_id"
        private const val KEY_CATALOG_URL = "catalog_url"
        const val DEFAULT_CATALOG_URL = "https://voice.catalog-host.example/catalog.json"
    }
}
