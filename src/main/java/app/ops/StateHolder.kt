/*
 * Keeps table state in one MutableStateFlow whose contents depend on the constructor: a TableState
 * starting at ServiceState, or an IntArray of per-table versions. Updates use compare-and-set
 * loops, so concurrent writers retry instead of losing changes. Calling a method meant for the
 * other form throws ClassCastException.
 */
package app.ops

import app.state.FinalState
import app.state.ServiceState
import app.state.StaleState
import app.state.TableState
import app.state.VersionedState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

public class StateHolder {
    val stateFlow: MutableStateFlow<Any>

    constructor() {
        this.stateFlow = MutableStateFlow<Any>(ServiceState)
    }

    constructor(size: Int) {
        this.stateFlow = MutableStateFlow<Any>(IntArray(size))
    }

    public suspend fun collectState(collector: FlowCollector<Any>): Nothing {
        this.stateFlow.collect(collector)
        // collect on a StateFlow never completes normally, so this throw cannot be reached and
        // only satisfies the Nothing return type.
        throw NoWhenBranchMatchedException()
    }

    public fun currentState(): TableState {
        return stateFlow.value as TableState
    }

    public fun invalidateTables(tableIds: Set<Int?>) {
        if (tableIds.isNotEmpty()) {
            do {
                val current = this.stateFlow.value
                val versions = current as IntArray
                val updated = IntArray(versions.size)
                for (i in versions.indices) {
                    // Null ids and ids outside the array are ignored. For example, versions [0, 3]
                    // with ids {1} become [0, 4].
                    updated[i] = if (tableIds.contains(i)) versions[i] + 1 else versions[i]
                }
            } while (!this.stateFlow.compareAndSet(current, updated))
        }
    }

    public fun updateState(newState: TableState) {
        val newVersion = newState.version
        do {
            val current = this.stateFlow.value as TableState
            val next: TableState

            // Only a versioned state is kept against an older one; a final state is never replaced
            when (current) {
                is StaleState, ServiceState -> next = newState
                is VersionedState -> {
                    // For example, a current state at version 5 ignores an update at version 3 but
                    // takes one at version 6.
                    next = if (newVersion > current.version) newState else current
                }
                is FinalState -> {
                    next = current
                }
                else -> throw NoWhenBranchMatchedException()
            }
        } while (!stateFlow.compareAndSet(current, next))
    }
}
