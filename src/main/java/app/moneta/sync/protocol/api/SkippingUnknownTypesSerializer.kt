/*
 * Decodes a JSON array of sync records, dropping each element whose type field names no EntityType
 * entry, and encodes lists unchanged through the standard list serializer.
 */
package app.moneta.sync.protocol.api

import app.moneta.sync.protocol.merge.EntityType
import app.moneta.sync.protocol.merge.SyncRecord
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Record list deserializer that **silently skips** records whose `type` is not the name of a
 * known [EntityType], instead of failing. Serialization delegates to the plain list serializer.
 */
object SkippingUnknownTypesSerializer : KSerializer<List<SyncRecord>> {
    private val delegate = ListSerializer(SyncRecord.serializer())
    /**
     * Names are taken once from EntityType.entries, so matching is exact and case-sensitive
     * against the enum constant names.
     */
    private val known = EntityType.entries.map { it.name }.toSet()

    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: List<SyncRecord>) = delegate.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): List<SyncRecord> {
        // The cast throws for any decoder that is not JSON-backed, so this serializer works only
        // with a Json format.
        decoder as JsonDecoder
        val elements = decoder.decodeJsonElement().jsonArray
        // A missing type key yields null, which is never in known, so that element is dropped; a
        // non-object element makes jsonObject throw; a known type with bad fields still fails
        // decoding.
        return elements
            .filter { it.jsonObject["type"]?.jsonPrimitive?.content in known }
            .map { decoder.json.decodeFromJsonElement(SyncRecord.serializer(), it) }
    }
}
