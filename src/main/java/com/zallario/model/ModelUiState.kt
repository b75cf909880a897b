package com.zallario.model

/**
 * Combines catalog info with local download/active status for UI display.
 */
data class ModelUiState(
    val catalogModel: CatalogModel,
    val downloadState: DownloadState = DownloadState.Idle,
    val isDownloaded: Boolean = false,
    val isActive: Boolean = false
)
