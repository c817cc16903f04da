package polymorphic

import encoding.Encoder
import encoding.StructureDecoder

import kotlin.reflect.KClass

import serialization.Deserializer
import serialization.Saver

/**
 * Base of serializers for a class hierarchy: finds the subtype registered for [baseClass] in the
 * encoder's or decoder's registry.
 */
public abstract class PolymorphicSerializerBase<T : Any> {
    public abstract val baseClass: KClass<T>

    public open fun findDeserializerOrNull(decoder: StructureDecoder, klassName: String?): Deserializer<T>? =
        decoder.serializersModule.getPolymorphic(baseClass, klassName)

    public open fun findSerializerOrNull(encoder: Encoder, value: T): Saver<T>? =
        encoder.serializersModule.getPolymorphic(baseClass, value)
}
