package descriptors

/**
 * Describes a serializable type; [serialName] is the name its subtype is registered and found by.
 */
public interface TypeDescriptor {
    public val serialName: String
}
