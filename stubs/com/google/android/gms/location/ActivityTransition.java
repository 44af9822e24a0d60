// Stand-in for Play services' ActivityTransition (not served): only the members this code calls.
package com.google.android.gms.location;

/**
 * Pairs an activity type with an enter or exit transition; this Builder defaults unset fields,
 * where Play services' build() throws instead.
 */
public final class ActivityTransition {
    public static final int ACTIVITY_TRANSITION_ENTER = 0;
    public static final int ACTIVITY_TRANSITION_EXIT = 1;

    private final int activityType;
    private final int transitionType;

    ActivityTransition(int activityType, int transitionType) {
        this.activityType = activityType;
        this.transitionType = transitionType;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getTransitionType() {
        return transitionType;
    }

    public static final class Builder {
        private int activityType = DetectedActivity.UNKNOWN;
        private int transitionType = ACTIVITY_TRANSITION_ENTER;

        public Builder setActivityType(int activityType) {
            this.activityType = activityType;
            return this;
        }

        public Builder setActivityTransition(int transitionType) {
            this.transitionType = transitionType;
            return this;
        }

        public ActivityTransition build() {
            return new ActivityTransition(activityType, transitionType);
        }
    }
}
