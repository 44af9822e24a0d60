/*
 * Mutable record of one in-flight permission request: a pending flag and its listener.
 */
package app.scanner;

public final class PermissionRequestState {
    public PermissionRequestListener pendingResult;
    public boolean requestPending;
}
