/*
 * Builds an immutable chain of coroutine context elements in which each node adds one element on
 * top of a left context. The newest element sits at the head, and the tail is either a single
 * element or the empty context. Lookup, removal and size walk from head to tail, while plus and
 * fold rebuild or visit the chain. Equality compares element sets regardless of order.
 */
package coroutines

import java.io.Serializable
import kotlin.coroutines.CoroutineContext

/**
 * A context made of a [left] part and one [element] added on top of it.
 */
internal class CombinedContext(
    private val element: CoroutineContext.Element,
    private val left: CoroutineContext
) : CoroutineContext, Serializable {
    /**
     * Loops instead of recursing, so a long chain does not deepen the stack. Once left is no
     * longer combined, the tail answers the lookup.
     */
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    /**
     * Left is folded first, so operation sees elements oldest first. For example, A plus B plus C
     * visits A, then B, then C.
     */
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
        operation(left.fold(initial, operation), element)

    override fun plus(context: CoroutineContext): CoroutineContext {
        // Adding the empty context returns this unchanged.
        if (context === EmptyCoroutineContext) return this
        // Adds each element of the given context, replacing one with the same key.
        return context.fold(this as CoroutineContext) { acc, element ->
            val removed = acc.minusKey(element.key)
            // Adding A to a context that holds only A makes minusKey return empty, so the result
            // is A alone instead of a node wrapping empty.
            if (removed === EmptyCoroutineContext) element else CombinedContext(element, removed)
        }
    }

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        // If the head holds the key, dropping it leaves just left.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // An unchanged left means the key was absent, so this node is reused without
            // allocating.
            newLeft === left -> this
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(element, newLeft)
        }
    }

    // Equal when both hold the same number of elements and every element of one is found in the other.
    override fun equals(other: Any?): Boolean {
        return this === other || // fast path -- same object
            other is CombinedContext && other.size == size && other.containsAll(this)
    }

    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context
        while (true) {
            if (!contains(cur.element)) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                // The tail of a chain is expected to be a single element, hence the cast.
                return contains(next as CoroutineContext.Element)
            }
        }
    }

    private operator fun contains(element: CoroutineContext.Element): Boolean {
        return get(element.key) == element
    }

    private val size: Int get() {
        var cur = this
        // Counting starts at 2 because a node holds its element plus at least one in left.
        // CombinedContext(C, CombinedContext(B, A)) gives 3.
        var size = 2
        while (true) {
            cur = cur.left as? CombinedContext ?: return size
            size++
        }
    }

    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun toString(): String = "[" + fold("") { acc, element ->
        if (acc.isEmpty()) element.toString() else "$acc, $element"
    } + "]"
}
