/*
 * Turns a permission outcome string into a Flutter method reply. Null means granted and replies
 * true, and the denied code replies false. The pending code, and any other code, reply with an
 * error.
 */
package app.scanner;

import io.flutter.plugin.common.MethodChannel;

public final class PermissionResultHandler {
    public final MethodChannel.Result result;

    public PermissionResultHandler(MethodChannel.Result result) {
        this.result = result;
    }

    public final void handlePermissionResult(String str) {
        MethodChannel.Result result = this.result;
        // Every path below replies exactly once, as a MethodChannel.Result takes a single reply.
        if (str == null) {
            result.success(Boolean.TRUE);
            return;
        }
        if (str.equals("MOBILE_SCANNER_CAMERA_PERMISSION_DENIED")) {
            result.success(Boolean.FALSE);
        } else if (str.equals("MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING")) {
            result.error("MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING", "Another request is ongoing and multiple requests cannot be handled at once.", null);
        } else {
            result.error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null);
        }
    }
}
