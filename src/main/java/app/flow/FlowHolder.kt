package app.flow

import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds [FlowCollector.emit] as a plain three-argument function taking the collector, the value and the continuation.
 */
object FlowHolder {
    /**
     * A suspend function reference takes its continuation as a trailing argument, so it can be
     * called as a plain three-argument function.
     */
    @Suppress("UNCHECKED_CAST")
    val emitter: Function3<FlowCollector<Any>, Any?, Continuation<Unit>, Any?> =
        FlowCollector<Any>::emit as Function3<FlowCollector<Any>, Any?, Continuation<Unit>, Any?>
}
