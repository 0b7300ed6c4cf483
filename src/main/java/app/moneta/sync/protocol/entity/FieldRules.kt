/*
 * Reads typed values out of kotlinx JSON elements and checks exact-length string formats for
 * lowercase UUIDs, year-month strings, calendar dates and three-letter uppercase currency codes.
 */
package app.moneta.sync.protocol.entity

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

fun JsonElement?.isNullish(): Boolean = this == null || this is JsonNull
fun JsonElement.stringValue(): String? =
    (this as? JsonPrimitive)?.takeIf { it.isString }?.content
/**
 * Gives content only for unquoted primitives such as numbers or booleans, so a quoted "5" yields
 * null here and in longValue.
 */
fun JsonElement.literalValue(): String? =
    (this as? JsonPrimitive)?.takeIf { !it.isString && it !is JsonNull }?.content
fun JsonElement?.longValue(): Long? = this?.literalValue()?.toLongOrNull()
/**
 * Accepts lowercase hex only, so an uppercase UUID fails.
 */
fun isUuid(s: String): Boolean =
    s.length == 36 && s.indices.all { i ->
        if (i == 8 || i == 13 || i == 18 || i == 23) s[i] == '-'
        else (s[i] in '0'..'9') || (s[i] in 'a'..'f')
    }
private fun isLeap(year: Int): Boolean =
    (year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0))
private fun daysIn(year: Int, month: Int): Int = when (month) {
    2 -> if (isLeap(year)) 29 else 28
    4, 6, 9, 11 -> 30
    else -> 31
}
/**
 * The digit check runs first, so toInt cannot throw, and "2024-13" then fails the range.
 */
fun isMonth(s: String): Boolean =
    s.length == 7 && s[4] == '-' &&
        s.indices.all { i -> i == 4 || s[i] in '0'..'9' } &&
        s.substring(5).toInt() in 1..12
fun isDate(s: String): Boolean {
    if (s.length != 10 || s[4] != '-' || s[7] != '-') return false
    if (!s.indices.all { i -> i == 4 || i == 7 || s[i] in '0'..'9' }) return false
    val month = s.substring(5, 7).toInt()
    if (month !in 1..12) return false
    val year = s.substring(0, 4).toInt()
    val day = s.substring(8).toInt()
    // For "2023-02-29", 2023 is not a leap year, so daysIn gives 28 and day 29 fails.
    return day in 1..daysIn(year, month)
}
fun isCurrency(s: String): Boolean =
    s.length == 3 && s.all { it in 'A'..'Z' }
