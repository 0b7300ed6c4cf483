/*
 * Converts single column values to JSON elements for outgoing records, and converts ISO date text
 * back to database integers. Every scalar converter maps null to JsonNull.
 */
package app.moneta.sync.client.codec

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Value conversions. Json booleans are stored as 0/1; date/month convert
 * between the ISO form and the local yyyyMMdd/yyyyMM integers. */
internal object V {

    fun str(v: String?): JsonElement = if (v != null) JsonPrimitive(v) else JsonNull

    fun long_(v: Long?): JsonElement = if (v != null) JsonPrimitive(v) else JsonNull

    /**
     * Any non-zero value, not just 1, becomes true.
     */
    fun bool(v: Long?): JsonElement = if (v != null) JsonPrimitive(v != 0L) else JsonNull

    /**
     * dateText and monthText do no range checks, so a stored month of 13 is sent as is.
     */
    fun date(v: Long?): JsonElement = if (v != null) JsonPrimitive(dateText(v)) else JsonNull

    fun month(v: Long?): JsonElement = if (v != null) JsonPrimitive(monthText(v)) else JsonNull

    /** "1,3" → [1,3]; null/blank → []. */
    fun weekdays(v: String?): JsonElement =
        JsonArray(v?.split(',')?.filter { it.isNotBlank() }?.map { it.trim().toInt() }?.sorted()?.map { JsonPrimitive(it) } ?: emptyList())

    /**
     * Sorting and then dropping duplicates makes the array depend only on the set of ids, e.g.
     * [b,a,b] gives [a,b].
     */
    fun ids(v: List<String>): JsonElement = JsonArray(v.sorted().distinct().map { JsonPrimitive(it) })

    /** yyyyMMdd → "yyyy-MM-dd". */
    fun dateText(db: Long): String {
        // Integer division splits the digits: 10203 gives y=1, m=2, d=3, padded to 0001-02-03.
        val y = db / 10000
        val m = (db / 100) % 100
        val d = db % 100
        return "${y.toString().padStart(4, '0')}-${m.toString().padStart(2, '0')}-${d.toString().padStart(2, '0')}"
    }

    /** yyyyMM → "yyyy-MM". */
    fun monthText(db: Long): String = "${(db / 100).toString().padStart(4, '0')}-${(db % 100).toString().padStart(2, '0')}"

    /** "yyyy-MM-dd" → yyyyMMdd. */
    fun dbDate(text: String): Long =
        text.substring(0, 4).toLong() * 10000 + text.substring(5, 7).toLong() * 100 + text.substring(8, 10).toLong()

    /** "yyyy-MM" → yyyyMM. */
    fun dbMonth(text: String): Long = text.substring(0, 4).toLong() * 100 + text.substring(5, 7).toLong()
}
