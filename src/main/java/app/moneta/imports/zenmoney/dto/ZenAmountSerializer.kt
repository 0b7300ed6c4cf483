package app.moneta.imports.zenmoney.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral

/**
 * Preserves a JSON primitive as its literal text for [ZenAmount].
 *
 * Reading takes the original token via [JsonPrimitive.content], so `300` and `300.00`
 * keep their text; writing emits the literal back unquoted. Only JSON is supported.
 */
internal object ZenAmountSerializer : KSerializer<ZenAmount> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("ZenAmount", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): ZenAmount {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("ZenAmount reads only JSON")
        val element = jsonDecoder.decodeJsonElement()
        // Objects and arrays have no single literal text to keep.
        if (element !is JsonPrimitive) throw SerializationException("Amount must be a JSON primitive")
        // content drops the quotes of a JSON string, so "3.99" and 3.99 both give the literal
        // 3.99.
        return ZenAmount(element.content)
    }

    override fun serialize(encoder: Encoder, value: ZenAmount) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("ZenAmount writes only JSON")
        // The literal is written verbatim, so it must be valid JSON value text. A quoted source
        // "3.99" comes back as bare 3.99.
        jsonEncoder.encodeJsonElement(JsonUnquotedLiteral(value.literal))
    }
}
