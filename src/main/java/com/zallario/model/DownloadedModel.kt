package com.zallario.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Represents a locally downloaded model installation record.
 */
@Entity(tableName = "downloaded_models")
data class DownloadedModel(
    @PrimaryKey val id: String,
    val name: String,
    val description: String,
    val category: String,
    val tags: String,
    val imageUrl: String?,
    val localPath: String,
    val sizeBytes: Long,
    val version: Int,
    val downloadedAt: Long
)
