/*
 * Writes each Hlc as one JSON string in its canonical text form and reads it back through the
 * strict parser, so timestamps appear bare rather than as objects with three fields.
 */
package app.moneta.sync.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Encodes [Hlc] as its canonical JSON string; decoding goes through the strict [Hlc.parse]. */
object HlcSerializer : KSerializer<Hlc> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("app.moneta.sync.protocol.Hlc", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Hlc) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): Hlc =
        try {
            Hlc.parse(decoder.decodeString())
        } catch (e: IllegalArgumentException) {
            // Parse failures are rethrown as SerializationException, keeping the parser's message
            // and the original exception as cause, so malformed text is reported as a decoding
            // failure.
            throw SerializationException(e.message, e)
        }
}
