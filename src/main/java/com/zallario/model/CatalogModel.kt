/*
 * Immutable catalog entry read from JSON, where only previewUrl and imageUrl may be null and every
 * other field is required.
 */
package com.zallario.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CatalogModel(
    val id: String,
    val name: String,
    val description: String,
    val category: String,
    val tags: List<String>,
    val previewUrl: String?,
    val imageUrl: String?,
    val downloadUrl: String,
    val sizeBytes: Long,
    val version: Int,
)
