/*
 * A contract for types that expose their SerializerRegistry as serializersModule.
 */
package serialization

import modules.SerializerRegistry

public interface SerializersModuleOwner {
    public val serializersModule: SerializerRegistry
}
