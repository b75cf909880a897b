/*
 * Top-level catalog payload: a version number plus its list of models.
 */
package com.zallario.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CatalogResponse(
    val version: Int,
    val models: List<CatalogModel>,
)
