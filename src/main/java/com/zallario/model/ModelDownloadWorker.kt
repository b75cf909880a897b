/*
 * Downloads a model file over HTTP in the background under WorkManager, streaming it into a temp
 * file and then moving it to its final path. The two companion builders create one-time requests,
 * packing the parameters into input Data under the KEY_ constants that doWork later reads back.
 * Catalog downloads land at the path ModelStorage gives for the id and are recorded in Room
 * through ModelDao. Shared downloads go under models/shared in the app's files directory and are
 * not recorded. Progress, the final result and any error text travel back through WorkManager
 * Data.
 */
package com.zallario.model

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Background worker for downloading voice models.
 * Downloads into a temp file and reports progress via WorkManager.
 */
@HiltWorker
class ModelDownloadWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val httpClient: OkHttpClient,
    private val modelStorage: ModelStorage,
    private val modelDao: ModelDao
) : CoroutineWorker(context, params) {

    /**
     * Returns failure at once when the model id or URL is missing, the shared filename is invalid,
     * the HTTP status is not 2xx, the body is null or the move fails; only exceptions thrown
     * inside the try lead to a retry.
     */
    override suspend fun doWork(): Result {
        val modelId = inputData.getString(KEY_MODEL_ID) ?: return Result.failure()
        val downloadUrl = inputData.getString(KEY_DOWNLOAD_URL) ?: return Result.failure()

        // Read download parameters from inputData
        var fileSize = inputData.getLong(KEY_FILE_SIZE, 0L)
        val isShared = inputData.getBoolean(KEY_IS_SHARED, false)
        // Shared downloads use the caller's filename, or the model id if none is given, inside the
        // shared directory, and a path that escapes that directory is rejected before any network
        // work.
        val targetPath = if (isShared) {
            val name = inputData.getString(KEY_TARGET_FILENAME) ?: modelId
            // Convert to absolute path for shared models
            val sharedDir = File(applicationContext.filesDir, "models/shared")
            val sharedFile = File(sharedDir, name)
            if (!isInsideDir(sharedDir, sharedFile)) {
                return Result.failure(
                    Data.Builder().putString(KEY_ERROR, "Invalid target filename").build()
                )
            }
            sharedFile.absolutePath
        } else {
            modelStorage.getVoiceModelPath(modelId)
        }
        // The temp path is keyed by modelId; for shared requests that id is the target filename,
        // as buildSharedModelRequest sets it.
        val tempPath = modelStorage.getDownloadTempPath(modelId)
        var downloadedBytes = 0L

        try {
            val request = Request.Builder()
                .url(downloadUrl)
                .build()

            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return Result.failure(
                    Data.Builder().putString(KEY_ERROR, "HTTP ${response.code}").build()
                )
            }

            val body = response.body ?: return Result.failure(
                Data.Builder().putString(KEY_ERROR, "Empty response").build()
            )

            // A zero or negative declared size falls back to the body's Content-Length, which
            // OkHttp reports as -1 when unknown; in that case fileSize stays non-positive and no
            // progress is reported.
            if (fileSize <= 0) {
                fileSize = body.contentLength()
            }

            // Create parent directories
            val targetFile = File(targetPath)
            targetFile.parentFile?.mkdirs()
            File(tempPath).parentFile?.mkdirs()

            // Stream download to temp file
            FileOutputStream(tempPath).use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var bytesRead: Int
                    // The also assigns each read's count to bytesRead before it is compared with
                    // -1, the end-of-stream marker.
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        out.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead

                        // Report progress
                        if (fileSize > 0) {
                            // Example: 5,000,000 of 20,000,000 bytes gives 0.25; the clamp holds
                            // the value at 1 if the body is larger than the declared size.
                            val progress = (downloadedBytes.toFloat() / fileSize).coerceIn(0f, 1f)
                            setProgress(
                                Data.Builder()
                                    .putFloat(KEY_PROGRESS, progress)
                                    .putString(KEY_MODEL_ID, modelId)
                                    .build()
                            )
                        }
                    }
                }
            }

            // Rename temp file to final location
            val tempFile = File(tempPath)
            // Any existing target is deleted first because File.renameTo does not reliably
            // overwrite on every platform, so a re-download replaces the old file.
            if (targetFile.exists()) {
                targetFile.delete()
            }
            if (!tempFile.renameTo(targetFile)) {
                // Try copy if rename fails
                tempFile.inputStream().use { input ->
                    targetFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                tempFile.delete()
            }

            // Verify file exists
            if (!targetFile.exists()) {
                return Result.failure(
                    Data.Builder().putString(KEY_ERROR, "File move failed").build()
                )
            }

            // Only insert into Room for catalog models (not shared model files)
            if (!isShared) {
                // Missing metadata falls back to the id for the name, empty strings for
                // description, category and tags, and version 1.
                val modelName = inputData.getString(KEY_MODEL_NAME) ?: modelId
                val modelDescription = inputData.getString(KEY_MODEL_DESCRIPTION) ?: ""
                val modelCategory = inputData.getString(KEY_MODEL_CATEGORY) ?: ""
                val modelTags = inputData.getString(KEY_MODEL_TAGS) ?: ""
                val imageUrl = inputData.getString(KEY_IMAGE_URL)
                val version = inputData.getInt(KEY_MODEL_VERSION, 1)

                // sizeBytes records the bytes actually written, not the declared size.
                val model = DownloadedModel(
                    id = modelId,
                    name = modelName,
                    description = modelDescription,
                    category = modelCategory,
                    tags = modelTags,
                    imageUrl = imageUrl,
                    localPath = targetPath,
                    sizeBytes = downloadedBytes,
                    version = version,
                    downloadedAt = System.currentTimeMillis()
                )
                modelDao.insertModel(model)
            }

            // The success output repeats the id with progress 1, so observers of the finished work
            // see completion for that model.
            return Result.success(
                Data.Builder()
                    .putString(KEY_MODEL_ID, modelId)
                    .putFloat(KEY_PROGRESS, 1f)
                    .build()
            )

        } catch (e: Exception) {
            // Clean up temp file on failure
            File(tempPath).delete()

            // Retry up to 3 times
            if (runAttemptCount < 3) {
                // runAttemptCount starts at 0, so an exception on any of the first three runs
                // returns retry, and one on the fourth run returns failure with the exception
                // message.
                return Result.retry()
            }

            return Result.failure(
                Data.Builder()
                    .putString(KEY_ERROR, e.message ?: "Unknown error")
                    .build()
            )
        }
    }

    /**
     * Resolves both paths canonically, which collapses .. segments and symlinks, then requires the
     * file path to begin with the directory path plus a separator. The directory itself and a
     * sibling such as models/sharedX therefore fail, and an IOException while resolving counts as
     * outside.
     */
    private fun isInsideDir(baseDir: File, file: File): Boolean {
        return try {
            val basePath = baseDir.canonicalPath
            file.canonicalPath.startsWith(basePath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    companion object {
        const val KEY_MODEL_ID = "model_id"
        const val KEY_MODEL_NAME = "model_name"
        const val KEY_MODEL_DESCRIPTION = "model_description"
        const val KEY_MODEL_CATEGORY = "model_category"
        const val KEY_MODEL_TAGS = "model_tags"
        const val KEY_MODEL_VERSION = "model_version"
        const val KEY_IMAGE_URL = "model_image_url"
        const val KEY_DOWNLOAD_URL = "download_url"
        const val KEY_FILE_SIZE = "file_size"
        const val KEY_IS_SHARED = "is_shared"
        const val KEY_TARGET_FILENAME = "target_filename"
        const val KEY_PROGRESS = "progress"
        const val KEY_ERROR = "error"

        /**
         * Builds a catalog download request: tags are flattened into one comma-joined string, the
         * request waits for a connected network and storage that is not low, and it carries a
         * general tag plus a per-model model_<id> tag.
         */
        fun buildWorkRequest(model: CatalogModel): OneTimeWorkRequest {
            val data = Data.Builder()
                .putString(KEY_MODEL_ID, model.id)
                .putString(KEY_MODEL_NAME, model.name)
                .putString(KEY_MODEL_DESCRIPTION, model.description)
                .putString(KEY_MODEL_CATEGORY, model.category)
                .putString(KEY_MODEL_TAGS, model.tags.joinToString(","))
                .putString(KEY_IMAGE_URL, model.imageUrl)
                .putString(KEY_DOWNLOAD_URL, model.downloadUrl)
                .putLong(KEY_FILE_SIZE, model.sizeBytes)
                .putInt(KEY_MODEL_VERSION, model.version)
                .putBoolean(KEY_IS_SHARED, false)
                .build()

            return OneTimeWorkRequestBuilder<ModelDownloadWorker>()
                .setInputData(data)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .addTag("model_download")
                .addTag("model_${model.id}")
                .build()
        }

        /**
         * Builds a shared-file download request in which the target filename doubles as the model
         * id; it has the same constraints but only the shared_model_download tag and no catalog
         * metadata.
         */
        fun buildSharedModelRequest(
            downloadUrl: String,
            targetFilename: String,
            sizeBytes: Long
        ): OneTimeWorkRequest {
            val data = Data.Builder()
                .putString(KEY_MODEL_ID, targetFilename)
                .putString(KEY_DOWNLOAD_URL, downloadUrl)
                .putLong(KEY_FILE_SIZE, sizeBytes)
                .putBoolean(KEY_IS_SHARED, true)
                .putString(KEY_TARGET_FILENAME, targetFilename)
                .build()

            return OneTimeWorkRequestBuilder<ModelDownloadWorker>()
                .setInputData(data)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .addTag("shared_model_download")
                .build()
        }
    }
}
