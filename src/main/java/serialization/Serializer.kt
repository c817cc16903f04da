package serialization

import descriptors.TypeDescriptor

/**
 * Serializer is able to save and restore values of type [T].
 */
public interface Serializer<T> : Saver<T>, Deserializer<T> {

    /**
     * Restated so one descriptor satisfies both Saver and Deserializer.
     */
    override val descriptor: TypeDescriptor
}
