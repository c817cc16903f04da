/*
 * Builds the SerializationException thrown when a subtype lookup finds nothing; the message names
 * the base class and, when it is known, the subtype.
 */
package polymorphic

import kotlin.reflect.KClass

import serialization.SerializationException

/**
 * Errors for a subtype that is not registered for its base class.
 */
public fun throwUnknownSubtypeName(subClassName: String?, baseClass: KClass<*>): Nothing {
    val base = nameOf(baseClass)
    throw SerializationException(
        if (subClassName == null) {
            "The type name is missing, so no subtype of '$base' can be chosen."
        } else {
            "No subtype named '$subClassName' is registered for '$base'."
        }
    )
}

public fun throwUnknownSubtypeClass(subClass: KClass<*>, baseClass: KClass<*>): Nothing =
    throw SerializationException(
        "Class '${nameOf(subClass)}' is not registered as a subtype of '${nameOf(baseClass)}'."
    )

/**
 * Uses the simple name where there is one, such as 'Shape'; a class without one falls back to its
 * JVM name.
 */
private fun nameOf(klass: KClass<*>): String = klass.simpleName ?: klass.java.name
