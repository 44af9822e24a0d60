/*
 * Bundles five unrelated three-argument callbacks into one class, choosing the branch by the mode
 * fixed at construction and casting target and arguments to the types that branch expects. Mode 0
 * returns a Boolean, mode 2 returns the result of r6.c_2, and the other modes return Unit. A
 * target or argument of the wrong type for the mode fails with ClassCastException at the cast.
 */
package app.tracking

import kotlin.coroutines.CoroutineContext

class DispatchingCallback : Function3<Any?, Any?, Any?, Any?> {
    public val mode: Int
    public val target: Any?
    public constructor(target: Any?, mode: Int) {
        this.mode = mode
        this.target = target
    }

    /**
     * Sets mode to 3, so invoke takes the branch that casts target to y6.c_2.
     */
    public constructor(target: y6.c_2, waiter: y6.b_2) : this(target, 3)

    override fun invoke(first: Any?, second: Any?, third: Any?): Any? {
        when (this.mode) {
            0 -> {
                val uploader = this.target as LocationUploader
                val owner = first as Credentials
                val expected = second as PendingCheckout
                val outcome = third as AckOutcome
                val database = uploader.coordinator
                // Takes this checkout's entry out of outcomeCache before the write, so a later
                // call for the same checkout does not find it again.
                val cached = uploader.outcomeCache.remove(expected)
                val result = database.write(
                    CheckoutTask(outcome, cached, database, owner, expected, 2)
                ) as Boolean
                return result
            }
            1 -> {
                val handler = this.target as m6.g_2
                val e = first as Throwable
                val context = third as CoroutineContext
                handler.invoke(e)
                return Unit
            }
            2 -> {
                val source = this.target as r6.j
                val instance = first as x6.e_2
                return r6.c_2(third, source, instance)
            }
            3 -> {
                val mutex = this.target as y6.c_2
                val e = first as Throwable
                val unit = second as Unit
                val context = third as CoroutineContext
                // Clear the recorded owner before unlocking.
                y6.c_2.q.set(mutex, null)
                mutex.g(null)
                return Unit
            }
            else -> {
                // Any mode outside 0 to 3 lands in this branch.
                val semaphore = this.target as y6.g_2
                val e = first as Throwable
                val unit = second as Unit
                val context = third as CoroutineContext
                semaphore.c()
                return Unit
            }
        }
    }
}
