package app.moneta.sync.protocol.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Encodes an enum as its constant name; a name this build doesn't know decodes as [fallback]
 * instead of failing, so a newer peer can add values.
 */
abstract class LenientEnumSerializer<E : Enum<E>>(
    serialName: String,
    private val entries: List<E>,
    private val fallback: E,
) : KSerializer<E> {

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(serialName, PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: E) {
        encoder.encodeString(value.name)
    }

    override fun deserialize(decoder: Decoder): E {
        val name = decoder.decodeString()
        return entries.firstOrNull { it.name == name } ?: fallback
    }
}
