/*
 * Turns a JSON string or number into a Kotlin String, so the sensor readings stay strings
 * whichever form the server sends.
 */
package model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

// Reads a value that the JSON may carry either as a string or as a number, always as a string.
object CustomAqiSerializer : KSerializer<String> {
    /**
     * The field is declared as STRING kind, so the schema shows a string even when the JSON holds
     * a number.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("CustomAQISerializer", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String {
        // Only a JsonDecoder can give the raw JsonElement this needs to tell strings from numbers;
        // any other format fails here with IllegalStateException.
        val input = (decoder as? JsonDecoder) ?: error("This serializer can be used only with JSON format")
        // Numbers go through Double, so 42 becomes "42.0". Primitives that are not numbers, such
        // as true, keep their raw text, and arrays or objects throw.
        return when (val element = input.decodeJsonElement()) {
            is JsonPrimitive -> if (element.isString) element.content else
                element.doubleOrNull?.toString() ?: element.content
            else -> throw IllegalArgumentException("Unexpected JSON element: $element")
        }
    }

    /**
     * Always writes a JSON string, so a number read in is written back quoted.
     */
    override fun serialize(encoder: Encoder, value: String) {
        encoder.encodeString(value)
    }
}
