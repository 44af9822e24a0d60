/*
 * Four outcomes an acknowledgement can end in: confirmed, retry, blocked or abandon.
 */
package app.tracking;

public enum AckOutcome {
    CONFIRMED, RETRY, BLOCKED, ABANDON
}
