// Stand-in for Play services' FusedLocationProviderClient (not served): only the members this code calls.
// It hands on to Android's LocationManager (GPS provider, else fused), so fixes fed to that provider
// reach the callbacks.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Looper;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class FusedLocationProviderClient {
    // Shared by every client, as Play services keys registrations by callback, not by client.
    private static final Map<LocationCallback, LocationListener> LISTENERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private LocationManager manager() {
        return context.getSystemService(LocationManager.class);
    }

    private String provider(LocationManager manager) {
        if (manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) return LocationManager.GPS_PROVIDER;
        return LocationManager.FUSED_PROVIDER;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        try {
            LocationManager manager = manager();
            removeListener(manager, callback);
            LocationListener listener = location ->
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            LISTENERS.put(callback, listener);
            // The request's priority and interval are not passed on, only the minimum update
            // interval and distance, whereas Play services uses the priority to choose accuracy.
            manager.requestLocationUpdates(provider(manager), request.getMinUpdateIntervalMillis(),
                    request.getMinUpdateDistanceMeters(), listener, looper != null ? looper : Looper.getMainLooper());
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            LISTENERS.remove(callback);
            return Tasks.forException(e);
        }
    }

    /**
     * Updates reach the PendingIntent in LocationManager's format, a single Location extra, not
     * the LocationResult extra Play services adds.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
        try {
            LocationManager manager = manager();
            manager.requestLocationUpdates(provider(manager), request.getMinUpdateIntervalMillis(),
                    request.getMinUpdateDistanceMeters(), intent);
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        try {
            removeListener(manager(), callback);
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(PendingIntent intent) {
        try {
            manager().removeUpdates(intent);
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    // One fix from the provider; a cancelled token cancels the request and the task gets no result.
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        TaskCompletionSource<Location> source =
                token != null ? new TaskCompletionSource<>(token) : new TaskCompletionSource<>();
        try {
            LocationManager manager = manager();
            CancellationSignal signal = new CancellationSignal();
            if (token != null) token.onCanceledRequested(signal::cancel);
            // The priority argument is ignored here, unlike Play services, where it selects
            // accuracy and power use.
            manager.getCurrentLocation(provider(manager), signal, context.getMainExecutor(), source::trySetResult);
        } catch (RuntimeException e) {
            source.trySetException(e);
        }
        return source.getTask();
    }

    private static void removeListener(LocationManager manager, LocationCallback callback) {
        LocationListener previous = LISTENERS.remove(callback);
        if (previous != null) manager.removeUpdates(previous);
    }
}
