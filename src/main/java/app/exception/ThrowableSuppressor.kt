package app.exception

import delegate.SuppressionDelegate
import delegate.SuppressionDelegateImpl
import java.lang.reflect.Method

/**
 * Adds suppressed exceptions to a [Throwable] through reflection, where the platform provides it.
 */
open class ThrowableSuppressor {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // When the platform lacks addSuppressed, the reference is null and this call does nothing.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createDelegate(): SuppressionDelegate = SuppressionDelegateImpl()

    /**
     * The reflected addSuppressed and getSuppressed methods of [Throwable], looked up once.
     */
    private object SuppressedMethods {
        @JvmField
        val addSuppressedMethod: Method?

        @JvmField
        val getSuppressedMethod: Method?

        init {
            // Public methods only, including inherited ones; each lookup is null if absent.
            val methods = Throwable::class.java.methods

            addSuppressedMethod = methods.firstOrNull {
                it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java
            }

            getSuppressedMethod = methods.firstOrNull { it.name == "getSuppressed" }
        }
    }
}
