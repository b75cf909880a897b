/*
 * Converts one CatalogModel to and from a JSON object with Moshi. The constructor fetches one
 * delegate adapter per value type from the given Moshi instance, and fromJson and toJson pass
 * every field through those delegates. Reading stores each known key in a nullable local, whatever
 * order the keys arrive in. The model is built only after the object is closed, and reading fails
 * if a required key was absent. Writing emits all ten keys in declaration order.
 */
package com.zallario.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class CatalogModelJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CatalogModel>() {
    /**
     * Key table for selectName: a key's position here is the index matched by fromJson's when
     * branches, so reordering it means renumbering those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "description",
        "category", "tags", "previewUrl", "imageUrl", "downloadUrl", "sizeBytes", "version")

    /**
     * Shared by every required String field: id, name, description, category and downloadUrl.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "id")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
        "tags")

    /**
     * Same String type as stringAdapter, but typed String? so previewUrl and imageUrl can take a
     * JSON null without an error.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "previewUrl")

    /**
     * sizeBytes must be a whole JSON number in Long range, so a fractional value such as 1.5 fails
     * to read.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
        emptySet(), "sizeBytes")

    /**
     * version must fit in Int, so a value such as 3000000000 fails even though it would fit
     * sizeBytes' Long.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "version")

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("CatalogModel").append(')') }

    override fun fromJson(reader: JsonReader): CatalogModel {
        // Each local stays null until its key is seen. If it is still null after the loop, the key
        // was absent, and that is checked only once the whole object is read.
        var id: String? = null
        var name: String? = null
        var description: String? = null
        var category: String? = null
        var tags: List<String>? = null
        var previewUrl: String? = null
        var imageUrl: String? = null
        var downloadUrl: String? = null
        var sizeBytes: Long? = null
        var version: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for a key that is not listed.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys and their values, nested objects included, are dropped, so
                    // extra fields are tolerated.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A key that is present with a JSON null fails here at once. If a key repeats,
                    // the later value replaces the earlier one.
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id",
                        "id", reader)
                }
                1 -> {
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "name", reader)
                }
                2 -> {
                    description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "description", "description", reader)
                }
                3 -> {
                    category = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "category", "category", reader)
                }
                4 -> {
                    tags = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "tags", "tags", reader)
                }
                // Optional URLs: an explicit null and a missing key both leave the value null.
                5 -> previewUrl = nullableStringAdapter.fromJson(reader)
                6 -> imageUrl = nullableStringAdapter.fromJson(reader)
                7 -> {
                    downloadUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "downloadUrl", "downloadUrl", reader)
                }
                8 -> {
                    sizeBytes = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "sizeBytes", "sizeBytes", reader)
                }
                9 -> {
                    version = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
                        "version", reader)
                }
            }
        }
        // Required keys are checked only now, after the full object has been consumed. For
        // example, an object lacking downloadUrl fails at that property even if every other key is
        // valid.
        reader.endObject()
        return CatalogModel(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader),
            description = description ?: throw Util.missingProperty("description",
                "description", reader),
            category = category ?: throw Util.missingProperty("category", "category", reader),
            tags = tags ?: throw Util.missingProperty("tags", "tags", reader),
            previewUrl = previewUrl,
            imageUrl = imageUrl,
            downloadUrl = downloadUrl ?: throw Util.missingProperty("downloadUrl",
                "downloadUrl", reader),
            sizeBytes = sizeBytes ?: throw Util.missingProperty("sizeBytes", "sizeBytes", reader),
            version = version ?: throw Util.missingProperty("version", "version", reader)
        )
    }

    /**
     * Writes all ten keys in a fixed order, whichever keys were present when the model was read.
     */
    override fun toJson(writer: JsonWriter, value_: CatalogModel?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("description")
        stringAdapter.toJson(writer, value_.description)
        writer.name("category")
        stringAdapter.toJson(writer, value_.category)
        writer.name("tags")
        listOfStringAdapter.toJson(writer, value_.tags)
        writer.name("previewUrl")
        // A null previewUrl or imageUrl goes through the nullable adapter. Whether it appears as a
        // JSON null or is dropped follows the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value_.previewUrl)
        writer.name("imageUrl")
        nullableStringAdapter.toJson(writer, value_.imageUrl)
        writer.name("downloadUrl")
        stringAdapter.toJson(writer, value_.downloadUrl)
        writer.name("sizeBytes")
        longAdapter.toJson(writer, value_.sizeBytes)
        writer.name("version")
        intAdapter.toJson(writer, value_.version)
        writer.endObject()
    }
}
