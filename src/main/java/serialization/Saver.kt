package serialization

import descriptors.TypeDescriptor
import encoding.Encoder

/**
 * Is able to store values of type [T] to [Encoder]
 */
public interface Saver<in T> {

    /**
     * Descriptor of serializer for [T]
     */
    public val descriptor: TypeDescriptor

    /**
     * Saves [value] to the [encoder] stream
     */
    public fun serialize(encoder: Encoder, value: T)
}
