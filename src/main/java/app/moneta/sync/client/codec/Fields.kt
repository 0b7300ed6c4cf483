package app.moneta.sync.client.codec

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Typed access to a map of protocol field values. Missing or JSON-null fields read as `null`; typed
 * accessors convert to the local representation (dates and months to database values, booleans to
 * 0/1, weekdays to a sorted comma-separated string).
 */
class Fields(private val values: Map<String, JsonElement>) {
    private fun prim(name: String): JsonPrimitive? = values[name]?.takeUnless { it is JsonNull }?.jsonPrimitive

    fun str(name: String): String? = prim(name)?.content
    fun long_(name: String): Long? = prim(name)?.longOrNull
    fun bool(name: String): Long? = prim(name)?.booleanOrNull?.let { if (it) 1L else 0L }
    fun date(name: String): Long? = str(name)?.let { V.dbDate(it) }
    fun month(name: String): Long? = str(name)?.let { V.dbMonth(it) }
    fun weekdays(name: String): String? = (values[name] as? JsonArray)
        ?.map { it.jsonPrimitive.content.toInt() }?.sorted()?.takeIf { it.isNotEmpty() }
        ?.joinToString(",")
    fun ids(name: String): List<String> =
        (values[name] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()

    // Required accessors: throw when the field is missing.
    fun reqStr(name: String): String = checkNotNull(str(name)) { "Field '$name' is missing" }
    fun reqLong(name: String): Long = checkNotNull(long_(name)) { "Field '$name' is missing" }
    fun reqDate(name: String): Long = checkNotNull(date(name)) { "Field '$name' is missing" }
    fun reqMonth(name: String): Long = checkNotNull(month(name)) { "Field '$name' is missing" }
}
