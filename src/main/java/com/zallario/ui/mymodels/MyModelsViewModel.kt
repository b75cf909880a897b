/*
 * Supplies the My Models screen with the downloaded models, the storage they use and the id of the
 * active model, and handles activating and deleting a model. The model list is shared from the
 * repository flow. The storage total is re-read from the repository each time that list emits. The
 * active id follows the stored preference. Deleting the active model first unloads the engine's
 * voice model and clears the stored id, then removes the model.
 */
package com.zallario.ui.mymodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zallario.data.Preferences
import com.zallario.engine.NativeEngine
import com.zallario.model.DownloadedModel
import com.zallario.model.ModelRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class MyModelsViewModel @Inject constructor(
    private val repository: ModelRepository,
    private val engine: NativeEngine,
    private val preferences: Preferences
) : ViewModel() {

    val models: StateFlow<List<DownloadedModel>> = repository.getDownloadedModels()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /**
     * Each new model list, for example after a delete, triggers a fresh storage query; the value
     * reads 0 until first collected.
     */
    val totalStorage: StateFlow<Long> = models
        .map { repository.getTotalStorageUsed() }
        .stateIn(viewModelScope, SharingStarted.Lazily, 0L)

    // Follows the persisted value, so a voice cleared on Home is no longer shown as active here
    val activeModelId: StateFlow<String?> = preferences.activeModelIdFlow

    fun activateModel(model: DownloadedModel) {
        preferences.lastActiveModelId = model.id
    }

    fun deleteModel(model: DownloadedModel) {
        viewModelScope.launch {
            // Only the active model causes an unload and clears the stored id, and both happen
            // before the repository delete.
            if (activeModelId.value == model.id) {
                engine.unloadVoiceModel()
                preferences.lastActiveModelId = null
            }
            repository.deleteModel(model.id)
        }
    }
}
