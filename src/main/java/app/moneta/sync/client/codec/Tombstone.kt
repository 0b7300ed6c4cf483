package app.moneta.sync.client.codec

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** Encodes the protocol tombstone field that native rows carry as an integer `deletedAt`. */
fun deleted(value: Long?): Pair<String, JsonElement> = "deletedAt" to V.long_(value)

val noValue: JsonElement = JsonNull
