/*
 * Returns a field's primitive text, or null when the key is absent or holds an array or object.
 */
@file:JvmName("ArdshinbankParserKt")

package app.moneta.core.rates.source.bank

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.content
