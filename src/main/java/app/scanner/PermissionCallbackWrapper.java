/*
 * Ends a camera permission request. It clears the pending flag and the stored listener on the
 * shared request state, then hands the outcome string to the result handler.
 */
package app.scanner;

public final class PermissionCallbackWrapper {
    public final PermissionResultHandler callback;
    public final PermissionRequestState state;

    public PermissionCallbackWrapper(PermissionRequestState permissionRequestState, PermissionResultHandler permissionResultHandler) {
        this.state = permissionRequestState;
        this.callback = permissionResultHandler;
    }

    public final void onPermissionResult(String str) {
        // The state is cleared first, so it already shows no request pending while the handler
        // runs.
        this.state.requestPending = false;
        this.state.pendingResult = null;
        this.callback.handlePermissionResult(str);
    }
}
