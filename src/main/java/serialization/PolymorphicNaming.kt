package serialization

/**
 * Extends SerializersModuleOwner, so implementers must also expose a serializersModule.
 */
public interface PolymorphicNaming : SerializersModuleOwner {
    /**
     *  Returns the string for [value], written with [saver].
     */
    public fun <T> polymorphicName(saver: Saver<T>, value: T): String
}
