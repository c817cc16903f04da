/*
 * Exercises the routing, exception and task helpers and the polymorphic serializer lookup. It
 * covers failed-route tracking, how connect failures are chained, suppression, awaitTask on
 * finished and pending Play services tasks, and finding a subtype serializer by name or by class
 * through the registry.
 */
package app

import app.exception.ThrowableSuppressor
import app.routing.RouteConnectException
import app.routing.RouteDatabase
import app.task.awaitTask
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import compat.SuppressionHelper
import descriptors.TypeDescriptor
import encoding.Decoder
import encoding.Encoder
import encoding.StructureDecoder
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import javax.net.SocketFactory
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import modules.SerializerRegistry
import okhttp3.Address
import okhttp3.Authenticator
import okhttp3.ConnectionSpec
import okhttp3.Dns
import okhttp3.Protocol
import okhttp3.Route
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import polymorphic.PolymorphicSerializerBase
import serialization.SerializationException
import serialization.Serializer
import serialization.findDeserializer
import serialization.findSerializer

/**
 * Circle gets registered and Square never does, so Square drives the unknown-class error.
 */
private interface Shape
private class Circle : Shape
private class Square : Shape

/**
 * Only the serial name "circle" matters here, because the tests check which serializer is found
 * and never encode or decode a value.
 */
private object CircleSerializer : Serializer<Circle> {
    override val descriptor = object : TypeDescriptor { override val serialName = "circle" }
    override fun serialize(encoder: Encoder, value: Circle) {}
    override fun deserialize(decoder: Decoder) = Circle()
}

private object ShapeSerializer : PolymorphicSerializerBase<Shape>() {
    override val baseClass = Shape::class
}

/**
 * One object serves as both decoder and encoder over a single registry, so both lookup directions
 * read the same registrations.
 */
private class Codec(override val serializersModule: SerializerRegistry) : StructureDecoder, Encoder

/** Robolectric gives the main looper that Play services task continuations start with. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {

    /**
     * Each call builds a new Route, so the database test passes only if routes are matched by
     * equality rather than identity.
     */
    private fun route(port: Int) = Route(
        Address("127.0.0.1", port, Dns.SYSTEM, SocketFactory.getDefault(), null, null, null,
            Authenticator.NONE, null, listOf(Protocol.HTTP_1_1), listOf(ConnectionSpec.CLEARTEXT),
            ProxySelector.getDefault()),
        Proxy.NO_PROXY, InetSocketAddress("127.0.0.1", port)
    )

    @Test
    fun routeDatabaseRemembersFailedRoutesUntilRemoved() {
        val db = RouteDatabase()
        db.addFailedRoute(route(80))
        assertTrue(db.containsFailedRoute(route(80)))
        assertFalse(db.containsFailedRoute(route(81)))
        db.removeFailedRoute(route(80))
        assertFalse(db.containsFailedRoute(route(80)))
    }

    @Test
    fun connectFailuresKeepFirstAsCauseAndLaterAsSuppressed() {
        // Builds three exceptions with the messages e0, e1 and e2.
        val (first, second, third) = List(3) { IOException("e$it") }
        val e = RouteConnectException(first)
        e.addConnectException(second)
        e.addConnectException(third)
        assertSame(first, e.cause)
        assertSame(first, e.getFirstConnectException())
        assertSame(third, e.getLastConnectException())
        // The later failures are added in order as suppressed exceptions of the first one, which
        // is also the wrapper's cause.
        assertArrayEquals(arrayOf(second, third), first.suppressed)
    }

    @Test
    fun suppressorsAddToTheCause() {
        // Both suppressor types must give the same result: the extra exception ends up as the only
        // suppressed one on the cause.
        listOf(SuppressionHelper(), ThrowableSuppressor()).forEach {
            val cause = IOException("cause")
            val extra = IllegalStateException("extra")
            it.addSuppressed(cause, extra)
            assertArrayEquals(arrayOf<Throwable>(extra), cause.suppressed)
        }
    }

    @Test
    fun awaitTaskOnFinishedTasks() = runBlocking {
        // An already completed task returns its result, rethrows its own exception, or throws
        // CancellationException when it was cancelled.
        assertEquals("done", Tasks.forResult("done").awaitTask())
        val failed = runCatching { Tasks.forException<String>(IOException("boom")).awaitTask() }
        assertEquals("boom", (failed.exceptionOrNull() as IOException).message)
        val cancelled = runCatching { Tasks.forCanceled<String>().awaitTask() }
        assertTrue(cancelled.exceptionOrNull() is CancellationException)
    }

    /** Each task is still pending when awaited and completes from another thread. */
    @Test
    fun awaitTaskResumesWhenCompletedLater() {
        // The source completes after 100 ms on another thread. continueWithTask runs the
        // continuation on the completing thread and lets it replace the task with a failed or
        // cancelled one.
        fun later(then: (Task<String>) -> Task<String>): Task<String> {
            val source = TaskCompletionSource<String>()
            thread { Thread.sleep(100); source.setResult("late") }
            return source.task.continueWithTask(Executor { it.run() }) { then(it) }
        }
        // Passing the task through unchanged keeps the late result.
        assertEquals("late", runBlocking { later { it }.awaitTask() })
        val failed = assertThrows(IOException::class.java) {
            runBlocking { later { Tasks.forException(IOException("late boom")) }.awaitTask() }
        }
        assertEquals("late boom", failed.message)
        assertThrows(CancellationException::class.java) {
            runBlocking { later { Tasks.forCanceled() }.awaitTask() }
        }
    }

    @Test
    fun registeredSubtypeFoundByNameOrClassElseUnknownSubtypeError() {
        val registry = SerializerRegistry()
        registry.registerSubtype(Shape::class, Circle::class, CircleSerializer)
        val codec = Codec(registry)
        // The base class's registration is found by the serial name and by the value's runtime
        // class.
        assertSame(CircleSerializer, ShapeSerializer.findDeserializer(codec, "circle"))
        assertSame(CircleSerializer, ShapeSerializer.findSerializer(codec, Circle()))
        // Each failing lookup must give a message that names the base class and, where it is
        // known, the missing subtype. A null type name has no subtype to name.
        listOf(
            { ShapeSerializer.findDeserializer(codec, "square") } to listOf("square", "Shape"),
            { ShapeSerializer.findDeserializer(codec, null) } to listOf("Shape"),
            { ShapeSerializer.findSerializer(codec, Square()) } to listOf("Square", "Shape")
        ).forEach { (call, names) ->
            val e = assertThrows(SerializationException::class.java) { call() }
            names.forEach { assertTrue(e.message, e.message!!.contains(it)) }
        }
    }
}
