package app.throwable

import java.lang.reflect.Method

/**
 * Adds suppressed exceptions through the reflectively looked up
 * `Throwable.addSuppressed` method.
 */
open class ThrowableSuppressor constructor() {
    private object SuppressionMethods {
        val addSuppressedMethod: Method?
        val getSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods
            addSuppressedMethod =
                methods.firstOrNull { method: Method ->
                    method.name == "addSuppressed" &&
                            f5.a_2.m(method.parameterTypes) == Throwable::class.java
                }
            getSuppressedMethod =
                methods.firstOrNull() { method: Method -> method.name == "getSuppressed" }
        }
    }

    /**
     * Does nothing when `Throwable.addSuppressed` is not available.
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        val suppressedMethod = SuppressionMethods.addSuppressedMethod
        suppressedMethod?.invoke(cause, exception)
    }

    /**
     * Creates a new default instance.
     */
    open fun createDefault(): q5.c_2 {
        return q5.b_2()
    }
}
