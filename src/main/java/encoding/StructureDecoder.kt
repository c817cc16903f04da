package encoding

import serialization.SerializersModuleOwner

/**
 * Reads the parts of one structured value, such as a polymorphic value's type name and body;
 * reaches its [modules.SerializerRegistry] through [serializersModule].
 */
public interface StructureDecoder : SerializersModuleOwner
