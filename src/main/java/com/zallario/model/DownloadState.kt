/*
 * Models a download's lifecycle as a closed set of states; every state except Idle carries the id
 * of the model concerned.
 */
package com.zallario.model

/**
 * Represents the state of a background download.
 */
sealed class DownloadState {
    data object Idle : DownloadState()
    data class Queued(val modelId: String) : DownloadState()
    data class Downloading(val modelId: String, val progress: Float) : DownloadState()
    data class Completed(val modelId: String) : DownloadState()
    data class Failed(val modelId: String, val error: String) : DownloadState()
}
