/*
 * Resolves where voice models live inside the app's private files directory: per-model folders and
 * shared ONNX files sit under "models", while partial downloads go to the cache directory. Each
 * directory getter creates its folder when read. This means even the existence and size checks,
 * which build on the same path methods, can leave empty folders behind.
 */
package com.zallario.model

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ModelStorage @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val modelsDir: File
        get() = File(context.filesDir, "models").also { it.mkdirs() }

    private val sharedDir: File
        get() = File(modelsDir, "shared").also { it.mkdirs() }

    /**
     * Directory for a specific RVC voice model.
     * The directory is created if it does not exist yet.
     */
    fun getVoiceModelDir(modelId: String): File {
        return File(modelsDir, "rvc-$modelId").also { it.mkdirs() }
    }

    fun getVoiceModelPath(modelId: String): String {
        val dir = getVoiceModelDir(modelId)
        return File(dir, "generator.onnx").absolutePath
    }

    fun getContentVecPath(): String {
        return File(sharedDir, "contentvec_v2.onnx").absolutePath
    }

    fun getRmvpePath(): String {
        return File(sharedDir, "rmvpe_v1.onnx").absolutePath
    }

    fun isSharedModelsDownloaded(): Boolean {
        return File(getContentVecPath()).exists() && File(getRmvpePath()).exists()
    }

    fun isVoiceModelDownloaded(modelId: String): Boolean {
        return File(getVoiceModelPath(modelId)).exists()
    }

    /**
     * The folder is created just before deletion, so the result reports whether removal succeeded,
     * not whether a model was present.
     */
    fun deleteVoiceModel(modelId: String): Boolean {
        val dir = getVoiceModelDir(modelId)
        return dir.deleteRecursively()
    }

    /**
     * This walks every voice folder and the shared folder, counting files only; an empty tree
     * gives 0.
     */
    fun getTotalStorageUsed(): Long {
        return modelsDir.walkTopDown()
            .filter { it.isFile }
            .map { it.length() }
            .sum()
    }

    fun getVoiceModelSize(modelId: String): Long {
        val model = File(getVoiceModelPath(modelId))
        return if (model.exists()) model.length() else 0L
    }

    fun getDownloadTempPath(modelId: String): String {
        // Temp files sit outside modelsDir, so getTotalStorageUsed never counts partial downloads.
        return File(context.cacheDir, "download_$modelId.tmp").absolutePath
    }
}
