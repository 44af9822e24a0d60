// Stand-in for Play services' ActivityTransitionResult (not served): only the members this code calls.
// Nothing here fires transitions; an intent carries one when it holds the two int-array extras below.
package com.google.android.gms.location;

import android.content.Intent;
import java.util.ArrayList;
import java.util.List;

public final class ActivityTransitionResult {
    public static final String EXTRA_ACTIVITY_TYPES = "com.google.android.gms.location.activity_types";
    public static final String EXTRA_TRANSITION_TYPES = "com.google.android.gms.location.transition_types";

    private final List<ActivityTransitionEvent> events;

    private ActivityTransitionResult(List<ActivityTransitionEvent> events) {
        this.events = events;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TYPES) && intent.hasExtra(EXTRA_TRANSITION_TYPES);
    }

    /**
     * Unlike Play services, which reads one parcelled result extra, this stub pairs two int-array
     * extras and drops entries past the shorter array.
     */
    public static ActivityTransitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) return null;
        int[] activities = intent.getIntArrayExtra(EXTRA_ACTIVITY_TYPES);
        int[] transitions = intent.getIntArrayExtra(EXTRA_TRANSITION_TYPES);
        if (activities == null || transitions == null) return null;
        List<ActivityTransitionEvent> events = new ArrayList<>();
        for (int i = 0; i < Math.min(activities.length, transitions.length); i++) {
            events.add(new ActivityTransitionEvent(activities[i], transitions[i]));
        }
        return new ActivityTransitionResult(events);
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return events;
    }
}
