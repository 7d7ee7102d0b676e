package app.throwable

import java.lang.reflect.Method
import kotlin.random.Random

/**
 * Adds suppressed exceptions through the reflectively looked up
 * `Throwable.addSuppressed` method.
 */
open class ThrowableSuppressor {
    private object SuppressionMethods {
        val addSuppressedMethod: Method?
        val getSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods
            addSuppressedMethod =
                methods.firstOrNull { method: Method ->
                    method.name == "addSuppressed" &&
                            method.parameterTypes.singleOrNull() == Throwable::class.java
                }
            getSuppressedMethod =
                methods.firstOrNull() { method: Method -> method.name == "getSuppressed" }
        }
    }

    /**
     * Does nothing when `Throwable.addSuppressed` is not available.
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        SuppressionMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * The shared default random number generator, [Random.Default].
     */
    open fun defaultRandom(): Random {
        return Random.Default
    }
}
