package coroutines

import java.io.Serializable
import kotlin.coroutines.CoroutineContext

/**
 * An empty coroutine context.
 */
public object EmptyCoroutineContext : CoroutineContext, Serializable {
    /**
     * Always returns null.
     */
    public override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = null

    /**
     * Returns the same [initial] value.
     */
    public override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = initial

    /**
     * Returns the given [context].
     */
    public override fun plus(context: CoroutineContext): CoroutineContext = context

    /**
     * Always returns this empty context.
     */
    public override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = this

    /**
     * Returns zero.
     */
    public override fun hashCode(): Int = 0

    /**
     * Returns "EmptyCoroutineContext".
     */
    override fun toString(): String = "EmptyCoroutineContext"
}
