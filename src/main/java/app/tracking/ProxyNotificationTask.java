/*
 * Runs one of two jobs chosen by the variant. Variant 0 answers a channel result with a map of the
 * durable flag and the session store's lifecycle state. Any other variant treats target as the
 * application context and owner as a TaskCompletionSource, sets up the notification delegate from
 * the enabled flag and completes the task whatever happens. The meaning of target and owner
 * depends on the variant, so a wrong pairing fails on the casts.
 */
package app.tracking;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;

import com.google.android.gms.tasks.TaskCompletionSource;

import io.flutter.plugin.common.MethodChannel;

// Variant 0 replies with the durable flag and lifecycle state; any other variant sets up the notification delegate.
public final class ProxyNotificationTask implements Runnable {
    public final int variant;
    public final Object target;
    public final boolean enabled;
    public final Object owner;

    public ProxyNotificationTask(int variant, Object target, Object owner, boolean enabled) {
        this.variant = variant;
        this.target = target;
        this.enabled = enabled;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.variant) {
            case 0:
                MethodChannel.Result result = (MethodChannel.Result) this.target;
                Boolean bool = Boolean.valueOf(this.enabled);
                String lifecycleState = ((TrackingBridge) this.owner).sessionStore.stateLabel();
                result.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[] {new kotlin.Pair<>("durable", bool), new kotlin.Pair<>("lifecycleState", lifecycleState)}));
                return;
            default:
                Context applicationContext = (Context) this.target;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.owner;
                try {
                    // Only a caller running under the app's own uid may change the delegate; any
                    // other caller is logged and the method returns.
                    if (Binder.getCallingUid() != applicationContext.getApplicationInfo().uid) {
                        Log.e("FirebaseMessaging", "error configuring notification delegate for package " + applicationContext.getPackageName());
                        return;
                    }
                    // Records in Firebase Messaging preferences that setup has run; apply writes
                    // asynchronously.
                    SharedPreferences.Editor edit = applicationContext.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE).edit();
                    edit.putBoolean("proxy_notification_initialized", true);
                    edit.apply();
                    NotificationManager notificationManager = applicationContext.getSystemService(NotificationManager.class);
                    if (this.enabled) {
                        notificationManager.setNotificationDelegate("com.google.android.gms");
                    } else if ("com.google.android.gms".equals(notificationManager.getNotificationDelegate())) {
                        notificationManager.setNotificationDelegate(null);
                    }
                } finally {
                    // In finally, so the task completes even after the uid rejection or an
                    // exception.
                    taskCompletionSource.trySetResult(null);
                }
        }
    }
}
