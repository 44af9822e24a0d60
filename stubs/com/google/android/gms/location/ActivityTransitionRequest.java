// Stand-in for Play services' ActivityTransitionRequest (not served): only the members this code calls.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class ActivityTransitionRequest {
    private final List<ActivityTransition> transitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        this.transitions = new ArrayList<>(transitions);
    }

    public List<ActivityTransition> getTransitions() {
        return transitions;
    }
}
