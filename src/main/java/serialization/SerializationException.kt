/*
 * Base exception for serialization errors, with or without a cause; callers catching
 * IllegalArgumentException also catch it.
 */
package serialization

public open class SerializationException : java.lang.IllegalArgumentException {

    public constructor(message: String) : super(message)

    public constructor(message: String, cause: Throwable) : super(message, cause)
}
