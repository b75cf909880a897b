/*
 * Reads and writes the catalog envelope as a JSON object with version and models keys. Each
 * CatalogModel in the list is handled by the list adapter Moshi supplies, so elements follow
 * CatalogModel's own parsing rules. Both keys are required and unknown keys are skipped.
 */
package com.zallario.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class CatalogResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CatalogResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("version", "models")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "version")

    /**
     * A single element that fails to read makes the whole list, and so the whole response, fail.
     */
    private val listOfCatalogModelAdapter: JsonAdapter<List<CatalogModel>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, CatalogModel::class.java),
        emptySet(), "models")

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("CatalogResponse").append(')') }

    override fun fromJson(reader: JsonReader): CatalogResponse {
        var version: Int? = null
        var models: List<CatalogModel>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Index 0 is version and 1 is models, matching the order in options.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    version = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
                        "version", reader)
                }
                1 -> {
                    models = listOfCatalogModelAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "models", "models", reader)
                }
            }
        }
        reader.endObject()
        // An empty models array is accepted and yields an empty list; only an absent or null key
        // fails.
        return CatalogResponse(
            version = version ?: throw Util.missingProperty("version", "version", reader),
            models = models ?: throw Util.missingProperty("models", "models", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: CatalogResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("version")
        intAdapter.toJson(writer, value_.version)
        writer.name("models")
        // The top-level version is written separately from each model's own version field.
        listOfCatalogModelAdapter.toJson(writer, value_.models)
        writer.endObject()
    }
}
