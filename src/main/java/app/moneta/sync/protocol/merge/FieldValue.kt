package app.moneta.sync.protocol.merge

import app.moneta.sync.protocol.Hlc
import app.moneta.sync.protocol.HlcSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One field's value and the timestamp of the change that set it. This is the unit of per-field LWW. */
@Serializable
data class FieldValue(val v: JsonElement, @Serializable(with = HlcSerializer::class) val t: Hlc)
