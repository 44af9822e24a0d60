// Stand-in for WorkManager's shared network callback (SharedNetworkCallback, not in the served 2.10): only the members this code calls.
package app.workconstraints;

import android.net.ConnectivityManager;
import app.callbacks.ConnectivityCallback;
import java.util.ArrayList;
import java.util.List;

public class NetworkCallbackRegistry {
    public static final Object lock = new Object();
    public static final List<ConnectivityCallback> callbacks = new ArrayList<>();
    public static ConnectivityManager.NetworkCallback callback;
    public static boolean registered;
    public static Object networkCallback;
    public static boolean ready;
}
