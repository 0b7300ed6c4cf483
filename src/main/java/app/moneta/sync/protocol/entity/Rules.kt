/*
 * Validation predicates over JSON elements, each taking a raw element and answering whether it
 * holds the expected kind of value. Whenever the reading helper yields null, or an array is
 * required and the element is not one, the predicate returns false.
 */
package app.moneta.sync.protocol.entity

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

object Rules {
    val text: (JsonElement) -> Boolean = { it.stringValue() != null }
    val nonBlankText: (JsonElement) -> Boolean = { value -> value.stringValue()?.isNotBlank() == true }
    val uuid: (JsonElement) -> Boolean = { it.stringValue()?.let(::isUuid) == true }
    val date: (JsonElement) -> Boolean = { it.stringValue()?.let(::isDate) == true }
    val month: (JsonElement) -> Boolean = { it.stringValue()?.let(::isMonth) == true }
    val currency: (JsonElement) -> Boolean = { it.stringValue()?.let(::isCurrency) == true }
    val long: (JsonElement) -> Boolean = { it.longValue() != null }
    /**
     * A missing number becomes 0, which fails the check, so only values of 1 or more pass.
     */
    val positiveLong: (JsonElement) -> Boolean = { (it.longValue() ?: 0L) > 0L }
    val anyInt: (JsonElement) -> Boolean = { it.literalValue()?.toIntOrNull() != null }
    val positiveInt: (JsonElement) -> Boolean = { (it.literalValue()?.toIntOrNull() ?: 0) > 0 }
    /**
     * Compares the literal text exactly, so only lowercase true or false pass.
     */
    val bool: (JsonElement) -> Boolean = { value -> val literal = value.literalValue(); literal == "true" || literal == "false" }
    /**
     * Unparsable or missing values fall back to 0 and fail; for example, 31 passes and 32 fails.
     */
    val monthDay: (JsonElement) -> Boolean = { (it.literalValue()?.toIntOrNull() ?: 0) in 1..31 }
    /**
     * A null string is never among the given values, so it fails.
     */
    fun oneOf(vararg values: String): (JsonElement) -> Boolean = { it.stringValue() in values }
    // Array of UUID strings in strictly ascending order.
    val sortedUuids: (JsonElement) -> Boolean = { value ->
        val values = (value as? JsonArray)?.map { it.stringValue() }
        values != null &&
            values.all { it?.let(::isUuid) == true } &&
            values.zipWithNext().all { (left, right) -> left!! < right!! }
    }
    // Array of weekday numbers 1..7 in strictly ascending order.
    val weekdays: (JsonElement) -> Boolean = { value ->
        val days = (value as? JsonArray)?.map { it.literalValue()?.toIntOrNull() }
        days != null && days.all { it in 1..7 } && days.zipWithNext().all { (left, right) -> left!! < right!! }
    }
}
