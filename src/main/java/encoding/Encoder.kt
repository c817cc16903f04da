package encoding

import serialization.SerializersModuleOwner

/**
 * Writes values; reaches its [modules.SerializerRegistry] through [serializersModule].
 */
public interface Encoder : SerializersModuleOwner
