package serialization

import descriptors.TypeDescriptor
import encoding.Decoder

/**
 * Is able to deserialize values of type [T] from [Decoder]
 */
public interface Deserializer<out T> {
    
    /**
     * Descriptor of serializer for [T]
     */
    public val descriptor: TypeDescriptor

    /**
     * Reads object from [decoder]
     */
    public fun deserialize(decoder: Decoder): T
}
