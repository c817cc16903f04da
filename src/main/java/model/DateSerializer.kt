/*
 * Converts Date values to and from text in one fixed pattern, using the JVM default time zone.
 */
package model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DateSerializer : KSerializer<Date> {
    /**
     * The getter builds a new SimpleDateFormat on each access, so no instance is shared between
     * calls.
     */
    private val formatter get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Date", PrimitiveKind.STRING)

    /**
     * Text that does not match the pattern makes parse throw ParseException.
     */
    override fun deserialize(decoder: Decoder): Date =
        formatter.parse(decoder.decodeString()) ?: Date()

    override fun serialize(encoder: Encoder, value: Date) {
        // Uses the same pattern as parsing, so seconds round-trip but milliseconds are dropped.
        val string = formatter.format(value)
        encoder.encodeString(string)
    }

}
