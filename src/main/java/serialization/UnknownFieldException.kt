package serialization

/**
 * Thrown when an unknown field index is met.
 */
public class UnknownFieldException : SerializationException {
    public constructor(message: String) : super(message)

    /**
     * The message is built from the index, e.g. 3 gives "An unknown field for index 3".
     */
    public constructor(index: Int) : this("An unknown field for index $index")
}
