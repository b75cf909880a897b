/*
 * Keeps four settings as state flows that the screen observes. Each flow starts from the value in
 * Preferences when the view model is built. Each setter writes the new value to its flow first,
 * then to Preferences, and for provider, threads and gain, to the engine last. Because every write
 * goes through all of these targets in one call, the screen, the stored value and the running
 * engine stay the same.
 */
package com.zallario.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.zallario.data.Preferences
import com.zallario.engine.ExecutionProvider
import com.zallario.engine.NativeEngine
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Edits the stored settings no other screen sets. Provider, threads and gain also go to the
 * engine at once; the catalog URL is only stored.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    application: Application,
    private val preferences: Preferences,
    private val engine: NativeEngine
) : AndroidViewModel(application) {

    /**
     * Preferences is read only here, at construction, so after that these flows change only
     * through the setters below.
     */
    private val _executionProvider = MutableStateFlow(preferences.executionProvider)
    val executionProvider: StateFlow<ExecutionProvider> = _executionProvider.asStateFlow()

    private val _numThreads = MutableStateFlow(preferences.numThreads)
    val numThreads: StateFlow<Int> = _numThreads.asStateFlow()

    private val _gain = MutableStateFlow(preferences.gain)
    val gain: StateFlow<Float> = _gain.asStateFlow()

    private val _catalogUrl = MutableStateFlow(preferences.catalogUrl)
    val catalogUrl: StateFlow<String> = _catalogUrl.asStateFlow()

    /**
     * No range or value check is made here; whatever the caller passes is shown, stored and sent
     * to the engine as it is.
     */
    fun setExecutionProvider(provider: ExecutionProvider) {
        _executionProvider.value = provider
        preferences.executionProvider = provider
        engine.setExecutionProvider(provider)
    }

    fun setNumThreads(threads: Int) {
        _numThreads.value = threads
        preferences.numThreads = threads
        engine.setNumThreads(threads)
    }

    fun setGain(gain: Float) {
        _gain.value = gain
        preferences.gain = gain
        engine.setGain(gain)
    }

    /**
     * The catalog URL has no engine call, so the new value takes effect only where other code
     * reads it from Preferences.
     */
    fun setCatalogUrl(url: String) {
        _catalogUrl.value = url
        preferences.catalogUrl = url
    }
}
