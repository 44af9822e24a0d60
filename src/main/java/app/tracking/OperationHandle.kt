package app.tracking

import java.util.concurrent.atomic.AtomicBoolean

/**
 * One running policy channel call, kept by operationId while it runs. Once cancelled is set the
 * call's answer is no longer wanted.
 */
internal class OperationHandle(val state: TrackingPolicyStore) {
    @JvmField
    val cancelled = AtomicBoolean(false)
}
