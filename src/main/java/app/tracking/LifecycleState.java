package app.tracking;

/**
 * Lifecycle stages. Reordering constants changes their ordinal values.
 */
public enum LifecycleState {
    IDLE, PROGRESSED, CONFIRMED, RETRY, BLOCKED, ABANDONED,
}
