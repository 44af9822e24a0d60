/*
 * Listens for display changes. On any change to any display it refreshes the MobileScanner and
 * schedules its update runnable at 150 ms and 500 ms. Added and removed displays are ignored.
 */
package app.scanner;

import android.hardware.display.DisplayManager;
import android.os.Handler;

import app.tasks.DispatchTask;

public final class DisplayOrientationListener implements DisplayManager.DisplayListener {
    public final MobileScanner owner;

    public DisplayOrientationListener(MobileScanner mobileScanner) {
        this.owner = mobileScanner;
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayAdded(int i) {
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayChanged(int i) {
        MobileScanner mobileScanner = this.owner;
        mobileScanner.refresh();
        Handler handler = mobileScanner.handler;
        DispatchTask dispatchTask = mobileScanner.updateRunnable;
        // Earlier posts are not removed first, so rapid display changes queue several runs of the
        // same runnable.
        handler.postDelayed(dispatchTask, 150L);
        handler.postDelayed(dispatchTask, 500L);
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayRemoved(int i) {
    }
}
