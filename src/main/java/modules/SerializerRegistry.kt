package modules

import kotlin.reflect.KClass

import serialization.Deserializer
import serialization.Saver
import serialization.Serializer

/**
 * Holds the subtypes registered for each base class, found by serial name or by class.
 */
public class SerializerRegistry {
    private val byName = HashMap<KClass<*>, MutableMap<String, Serializer<*>>>()
    private val byClass = HashMap<KClass<*>, MutableMap<KClass<*>, Serializer<*>>>()

    /**
     * Registers [subClass] under [baseClass] by class and by its descriptor's serial name.
     */
    public fun <Base : Any, Sub : Base> registerSubtype(
        baseClass: KClass<Base>,
        subClass: KClass<Sub>,
        serializer: Serializer<Sub>
    ) {
        byName.getOrPut(baseClass) { HashMap() }[serializer.descriptor.serialName] = serializer
        byClass.getOrPut(baseClass) { HashMap() }[subClass] = serializer
    }

    @Suppress("UNCHECKED_CAST")
    public fun <T : Any> getPolymorphic(baseClass: KClass<in T>, serializedClassName: String?): Deserializer<T>? =
        serializedClassName?.let { byName[baseClass]?.get(it) } as Deserializer<T>?

    @Suppress("UNCHECKED_CAST")
    public fun <T : Any> getPolymorphic(baseClass: KClass<in T>, value: T): Saver<T>? =
        byClass[baseClass]?.get(value::class) as Saver<T>?
}
