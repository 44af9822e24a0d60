// Stand-in for CameraX's RetryPolicy (not served): only the members this code calls.
package androidx.camera.core;

public interface RetryPolicy {
    final class RetryConfig {}

    interface ExecutionState {}

    RetryConfig onRetryDecisionRequested(ExecutionState executionState);

    static RetryConfig a(ExecutionState executionState) { return null; }
}
