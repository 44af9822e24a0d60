/*
 * Tracks physical rotation in quarter turns. On each change it stores the new quarter on the
 * MobileScanner, refreshes it, and schedules its update runnable twice, at 150 ms and 500 ms.
 */
package app.scanner;

import android.app.Activity;
import android.os.Handler;
import android.view.OrientationEventListener;

import app.tasks.DispatchTask;

public final class DeviceOrientationListener extends OrientationEventListener {
    public final MobileScanner owner;

    public DeviceOrientationListener(MobileScanner mobileScanner, Activity activity) {
        super(activity);
        this.owner = mobileScanner;
    }

    @Override // android.view.OrientationEventListener
    public final void onOrientationChanged(int i) {
        if (i == ORIENTATION_UNKNOWN) {
            return;
        }
        // Snap the angle to one of four quarter turns.
        int i2 = ((i + 45) / 90) % 4;
        MobileScanner mobileScanner = this.owner;
        // Only a change of quarter turn triggers work, so small tilts within the same quarter do
        // nothing.
        if (i2 != mobileScanner.rotation) {
            mobileScanner.rotation = i2;
            mobileScanner.refresh();
            Handler handler = mobileScanner.handler;
            DispatchTask dispatchTask = mobileScanner.updateRunnable;
            handler.postDelayed(dispatchTask, 150L);
            handler.postDelayed(dispatchTask, 500L);
        }
    }
}
