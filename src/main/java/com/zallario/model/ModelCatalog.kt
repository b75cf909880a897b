package com.zallario.model

import android.content.Context
import com.squareup.moshi.Moshi
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches and caches the RVC model catalog from the remote server.
 * Falls back to a locally bundled catalog.json if the network is unavailable.
 */
@Singleton
class ModelCatalog @Inject constructor(
    @ApplicationContext private val context: Context,
    private val httpClient: OkHttpClient,
    private val moshi: Moshi
) {
    companion object {
        const val DEFAULT_CATALOG_URL = "https://catalog.example/catalog.json"
    }

    private var cachedCatalog: CatalogResponse? = null

    /** Fetch the catalog from the URL; fall back to bundled asset if unreachable. */
    suspend fun fetchCatalog(url: String = DEFAULT_CATALOG_URL): Result<CatalogResponse> = withContext(Dispatchers.IO) {
        // Try network first
        val networkResult = try {
            val request = Request.Builder().url(url).build()
            val response = httpClient.newCall(request).execute()
            // A non-2xx status is treated like a network error and falls through to the bundled
            // asset.
            if (response.isSuccessful) {
                response.body?.string()?.let { json ->
                    parseCatalog(json)
                }
            } else {
                response.close()
                null
            }
        } catch (_: Exception) {
            // Any failure here, including a malformed body, yields null so the bundled catalog is
            // tried instead.
            null
        }

        // Null also covers an empty body or JSON that parses to null.
        if (networkResult != null) {
            // The cache is replaced only by a parsed catalog; if both sources fail, the previous
            // one stays.
            cachedCatalog = networkResult
            return@withContext Result.success(networkResult)
        }

        // Fallback: bundled asset
        try {
            val json = context.assets.open("catalog.json").bufferedReader().use { it.readText() }
            val local = parseCatalog(json)
            if (local != null) {
                cachedCatalog = local
                Result.success(local)
            } else {
                Result.failure(Exception("Failed to parse bundled catalog"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun parseCatalog(json: String): CatalogResponse? {
        val adapter = moshi.adapter(CatalogResponse::class.java)
        return adapter.fromJson(json)
    }

    /** Returns the most recently fetched catalog without a network call. */
    fun getCached(): CatalogResponse? = cachedCatalog

    /** Search the catalog models by name, description, category, or tags. */
    suspend fun search(query: String): List<CatalogModel> {
        // Never fetches; returns nothing until fetchCatalog has succeeded once.
        val catalog = cachedCatalog ?: return emptyList()
        // Case-insensitive substring match, so an empty query returns every model.
        val q = query.lowercase()
        return catalog.models.filter { model ->
            model.name.lowercase().contains(q)
                || model.description.lowercase().contains(q)
                || model.category.lowercase().contains(q)
                || model.tags.any { tag -> tag.lowercase().contains(q) }
        }
    }
}
