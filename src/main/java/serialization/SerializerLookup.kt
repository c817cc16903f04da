/*
 * Looks up a polymorphic subtype's deserializer by class name, or its serializer by value, and
 * raises the base serializer's unknown-subtype error when the lookup returns null.
 */
package serialization

import encoding.Encoder
import encoding.StructureDecoder
import polymorphic.PolymorphicSerializerBase
import polymorphic.throwUnknownSubtypeClass
import polymorphic.throwUnknownSubtypeName

/**
 * klassName may be null and is passed unchanged to both the lookup and the error call.
 */
public fun <T : Any> PolymorphicSerializerBase<T>.findDeserializer(decoder: StructureDecoder, klassName: String?): Deserializer<T> =
    findDeserializerOrNull(decoder, klassName)
            ?: throwUnknownSubtypeName(
            klassName,
            baseClass
        )

public fun <T : Any> PolymorphicSerializerBase<T>.findSerializer(encoder: Encoder, value: T): Saver<T> =
    findSerializerOrNull(encoder, value)
            ?: throwUnknownSubtypeClass(
            value::class,
            baseClass
        )
