package app.scanner;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * The answer to the scanner's camera permission request: granted reaches the wrapper as null,
 * anything else as a denial.
 */
public final class PermissionRequestListener implements PluginRegistry.RequestPermissionsResultListener {
    public static final int REQUEST_CODE = 1926;
    public final PermissionCallbackWrapper callback;

    public PermissionRequestListener(PermissionCallbackWrapper callback) {
        this.callback = callback;
    }

    /**
     * Answers at once when granted or when a request is already pending; otherwise asks and
     * leaves the listener in state.pendingResult for the activity's result.
     */
    public static void request(Activity activity, PermissionRequestState state, MethodChannel.Result result) {
        PermissionResultHandler handler = new PermissionResultHandler(result);
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            handler.handlePermissionResult(null);
            return;
        }
        if (state.requestPending) {
            handler.handlePermissionResult("MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING");
            return;
        }
        state.requestPending = true;
        state.pendingResult = new PermissionRequestListener(new PermissionCallbackWrapper(state, handler));
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        callback.onPermissionResult(granted ? null : "MOBILE_SCANNER_CAMERA_PERMISSION_DENIED");
        return true;
    }
}
