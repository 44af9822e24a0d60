/*
 * Runnable that performs one of five static calls chosen by kind. Kind 0 calls StoreFault.handle,
 * kinds 2 and 3 call static methods of the CameraX surface processors, and kind 1 only reads a
 * static field. Any other kind calls the Crashlytics plugin's static d.
 */
package app.jobalert;

import androidx.camera.core.processing.DefaultSurfaceProcessor;
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin;

public final class StartupTaskRunnable implements Runnable {
    public final int kind;

    public StartupTaskRunnable(int i) {
        this.kind = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                StoreFault.handle();
                break;
            case 1:
                // The value read is discarded; nothing else happens for this kind.
                int receiverState = AlarmManagerSchedulerBroadcastReceiver.a;
                break;
            case 2:
                DefaultSurfaceProcessor.j();
                break;
            case 3:
                DualSurfaceProcessor.b();
                break;
            default:
                FlutterFirebaseCrashlyticsPlugin.d();
                break;
        }
    }
}
