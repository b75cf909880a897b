/*
 * Room data access for the downloaded_models table: reads come either as one-shot suspend calls or
 * as Flows that emit again when the table changes, and all writes are suspend calls.
 */
package com.zallario.model

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ModelDao {

    @Query("SELECT * FROM downloaded_models ORDER BY downloadedAt DESC")
    fun getAllModels(): Flow<List<DownloadedModel>>

    @Query("SELECT * FROM downloaded_models WHERE id = :modelId")
    suspend fun getModel(modelId: String): DownloadedModel?

    @Query("SELECT * FROM downloaded_models WHERE id = :modelId")
    fun observeModel(modelId: String): Flow<DownloadedModel?>

    /**
     * REPLACE means inserting a model whose id already exists overwrites that row, so a
     * re-download keeps one row per id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertModel(model: DownloadedModel)

    @Delete
    suspend fun deleteModel(model: DownloadedModel)

    @Query("DELETE FROM downloaded_models WHERE id = :modelId")
    suspend fun deleteById(modelId: String)

    @Query("SELECT EXISTS(SELECT 1 FROM downloaded_models WHERE id = :modelId)")
    suspend fun isDownloaded(modelId: String): Boolean

    @Query("SELECT COUNT(*) FROM downloaded_models")
    fun getModelCount(): Flow<Int>
}
