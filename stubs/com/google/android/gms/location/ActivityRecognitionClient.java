// Stand-in for Play services' ActivityRecognitionClient (not served): only the members this code calls.
// Registrations succeed and are kept; no recogniser runs, so nothing is ever delivered.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ActivityRecognitionClient {
    static final Map<PendingIntent, ActivityTransitionRequest> REGISTERED =
            Collections.synchronizedMap(new HashMap<>());

    ActivityRecognitionClient(Context context) {
    }

    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent intent) {
        REGISTERED.put(intent, request);
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent intent) {
        REGISTERED.remove(intent);
        return Tasks.forResult(null);
    }
}
