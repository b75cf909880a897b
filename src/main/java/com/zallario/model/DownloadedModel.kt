package com.zallario.model

/**
 * Represents a locally downloaded model installation record.
 */
data class DownloadedModel(
    val id: String,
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
