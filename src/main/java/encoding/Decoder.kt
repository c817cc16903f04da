package encoding

import serialization.SerializersModuleOwner

/**
 * Reads values; reaches its [modules.SerializerRegistry] through [serializersModule].
 */
public interface Decoder : SerializersModuleOwner
