/*
 * Receives the outcome of a keyguard dismiss request made for the alert activity. On success it
 * only runs the supplied DispatchTask. On cancel or error it takes identical steps: it marks the
 * activity as not resumed and restarts its timeout task so the alert closes 12 seconds later. It
 * then sends "released" to the Flutter side when a method channel exists.
 */
package app.jobalert;

import android.app.KeyguardManager;
import android.os.Handler;

import com.pelnetec.pelnetec_mobile.jobalert.JobAlertActivity;

import connect.DispatchTask;

import io.flutter.plugin.common.MethodChannel;

public final class KeyguardDismissHandler extends KeyguardManager.KeyguardDismissCallback {
    public final DispatchTask successCallback;
    public final JobAlertActivity activity;

    public KeyguardDismissHandler(DispatchTask dismissAction, JobAlertActivity jobAlertActivity) {
        this.successCallback = dismissAction;
        this.activity = jobAlertActivity;
    }

    @Override // android.app.KeyguardManager.KeyguardDismissCallback
    public final void onDismissCancelled() {
        JobAlertActivity jobAlertActivity = this.activity;
        // Cleared first so the timeout task, when it fires, sees a non-resumed activity and
        // finishes it instead of skipping.
        jobAlertActivity.isResumed = false;
        Handler handler = jobAlertActivity.handler;
        FinishActivityRunnable finishActivityRunnable = jobAlertActivity.timeoutTask;
        // Removing before posting leaves a single pending timeout, so repeated cancels restart the
        // 12000 ms wait rather than stacking finish calls.
        handler.removeCallbacks(finishActivityRunnable);
        handler.postDelayed(finishActivityRunnable, 12000L);
        MethodChannel methodChannel = jobAlertActivity.methodChannel;
        if (methodChannel != null) {
            methodChannel.invokeMethod("released", null);
        }
    }

    @Override // android.app.KeyguardManager.KeyguardDismissCallback
    public final void onDismissError() {
        JobAlertActivity jobAlertActivity = this.activity;
        jobAlertActivity.isResumed = false;
        Handler handler = jobAlertActivity.handler;
        FinishActivityRunnable finishActivityRunnable = jobAlertActivity.timeoutTask;
        // Same restart as on cancel: one pending timeout, a fresh 12000 ms delay.
        handler.removeCallbacks(finishActivityRunnable);
        handler.postDelayed(finishActivityRunnable, 12000L);
        MethodChannel methodChannel = jobAlertActivity.methodChannel;
        if (methodChannel != null) {
            methodChannel.invokeMethod("released", null);
        }
    }

    @Override // android.app.KeyguardManager.KeyguardDismissCallback
    public final void onDismissSucceeded() {
        // Only success runs the callback; the timeout is not restarted here and the resumed flag
        // is left unchanged.
        this.successCallback.invoke();
    }
}
