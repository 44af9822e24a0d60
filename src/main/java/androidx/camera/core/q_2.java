/*
 * Stateless retry policy whose every decision comes from RetryPolicy.a on the given state.
 */
package androidx.camera.core;

public final class q_2 implements RetryPolicy {
    @Override // androidx.camera.core.RetryPolicy
    public final RetryPolicy.RetryConfig onRetryDecisionRequested(RetryPolicy.ExecutionState executionState) {
        return RetryPolicy.a(executionState);
    }
}
