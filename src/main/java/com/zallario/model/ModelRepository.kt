/*
 * Exposes the model catalog, background downloads, the downloaded-model table and on-disk file
 * paths to the rest of the app by delegating to ModelCatalog, WorkManager, ModelDao and
 * ModelStorage. Each voice-model download runs as unique work named "download_" plus the model id,
 * and shared model files run under "download_shared_" plus the filename. The progress and state
 * flows re-read WorkManager for those same names, so enqueue, cancel and observe calls must build
 * identical names. The downloadStates map is a separate in-memory record that this class writes
 * only on enqueue and cancel.
 */
package com.zallario.model

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zallario.data.Preferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map

/**
 * Repository providing access to model catalog, downloads, and local storage.
 */
@Singleton
class ModelRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val catalog: ModelCatalog,
    private val storage: ModelStorage,
    private val modelDao: ModelDao,
    private val preferences: Preferences,
) {
    /**
     * Built from the injected application context, so the work it enqueues is not tied to any
     * screen's lifetime.
     */
    private val workManager = WorkManager.getInstance(context)

    /**
     * Keyed by model id, this map is never updated from WorkManager results, so it can still show
     * Queued after the worker has finished or failed.
     */
    private val _downloadStates = MutableStateFlow<Map<String, DownloadState>>(emptyMap())
    val downloadStates: StateFlow<Map<String, DownloadState>> = _downloadStates.asStateFlow()

    // --- Catalog ---

    suspend fun refreshCatalog(): Result<CatalogResponse> = catalog.fetchCatalog(preferences.catalogUrl)

    fun getCachedCatalog(): CatalogResponse? = catalog.getCached()

    suspend fun searchModels(query: String): List<CatalogModel> = catalog.search(query)

    // --- Downloads ---

    fun downloadModel(model: CatalogModel) {
        val request = ModelDownloadWorker.buildWorkRequest(model)
        // With KEEP, a second call while the same model's work is still unfinished leaves the
        // existing work in place and drops this request, yet the state below is still set to
        // Queued.
        workManager.enqueueUniqueWork(
            "download_${model.id}",
            ExistingWorkPolicy.KEEP,
            request
        )
        updateDownloadState(model.id, DownloadState.Queued(model.id))
    }

    /**
     * Shared downloads are tracked only through WorkManager and never appear in downloadStates.
     */
    fun downloadSharedModel(url: String, filename: String, expectedSize: Long) {
        val request = ModelDownloadWorker.buildSharedModelRequest(url, filename, expectedSize)
        workManager.enqueueUniqueWork(
            "download_shared_$filename",
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    /**
     * Emits false when no work exists under the name and for every state other than SUCCEEDED, so
     * a failed download looks the same as one not yet started.
     */
    fun observeSharedDownloadComplete(filename: String): Flow<Boolean> {
        return workManager.getWorkInfosForUniqueWorkFlow("download_shared_$filename")
            .map { workInfos ->
                workInfos.firstOrNull()?.state == WorkInfo.State.SUCCEEDED
            }
    }

    fun cancelDownload(modelId: String) {
        workManager.cancelUniqueWork("download_$modelId")
        // The state is set to Idle right after the cancel request, without waiting for the work to
        // reach CANCELLED.
        updateDownloadState(modelId, DownloadState.Idle)
    }

    fun observeDownloadProgress(modelId: String): Flow<Float> {
        return workManager.getWorkInfosForUniqueWorkFlow("download_$modelId")
            .map { workInfos ->
                val info = workInfos.firstOrNull() ?: return@map 0f
                when (info.state) {
                    // Only RUNNING reports partial progress, read from KEY_PROGRESS with 0 when
                    // absent. Failed, cancelled and waiting work all report 0.
                    WorkInfo.State.RUNNING -> info.progress.getFloat(ModelDownloadWorker.KEY_PROGRESS, 0f)
                    // A finished download reports full progress even if its last progress update
                    // was lower.
                    WorkInfo.State.SUCCEEDED -> 1f
                    else -> 0f
                }
            }
    }

    fun observeDownloadState(modelId: String): Flow<DownloadState> {
        return workManager.getWorkInfosForUniqueWorkFlow("download_$modelId")
            .map { workInfos ->
                val info = workInfos.firstOrNull() ?: return@map DownloadState.Idle
                // Both ENQUEUED and BLOCKED become Queued, and CANCELLED returns to Idle, the same
                // as having no work at all.
                when (info.state) {
                    WorkInfo.State.RUNNING -> DownloadState.Downloading(
                        modelId,
                        info.progress.getFloat(ModelDownloadWorker.KEY_PROGRESS, 0f)
                    )
                    WorkInfo.State.SUCCEEDED -> DownloadState.Completed(modelId)
                    WorkInfo.State.ENQUEUED -> DownloadState.Queued(modelId)
                    WorkInfo.State.FAILED -> DownloadState.Failed(
                        modelId,
                        info.outputData.getString(ModelDownloadWorker.KEY_ERROR) ?: "Download failed"
                    )
                    WorkInfo.State.CANCELLED -> DownloadState.Idle
                    WorkInfo.State.BLOCKED -> DownloadState.Queued(modelId)
                }
            }
    }

    // --- Local models ---

    fun getDownloadedModels(): Flow<List<DownloadedModel>> = modelDao.getAllModels()

    suspend fun getDownloadedModel(modelId: String): DownloadedModel? = modelDao.getModel(modelId)

    suspend fun deleteModel(modelId: String) {
        // The files are removed before the database row, so if the file deletion throws, the row
        // stays and the model is still listed.
        storage.deleteVoiceModel(modelId)
        modelDao.deleteById(modelId)
    }

    suspend fun isModelDownloaded(modelId: String): Boolean = modelDao.isDownloaded(modelId)

    // --- Storage ---

    fun isSharedModelsReady(): Boolean = storage.isSharedModelsDownloaded()

    fun getContentVecPath(): String = storage.getContentVecPath()

    fun getRmvpePath(): String = storage.getRmvpePath()

    fun getVoiceModelPath(modelId: String): String = storage.getVoiceModelPath(modelId)

    fun getTotalStorageUsed(): Long = storage.getTotalStorageUsed()

    // --- Private ---

    private fun updateDownloadState(modelId: String, state: DownloadState) {
        // Assigning a new map lets the StateFlow emit the change. An existing key is overwritten,
        // so {a: Queued} plus (a to Idle) gives {a: Idle}.
        _downloadStates.value = _downloadStates.value + (modelId to state)
    }
}
