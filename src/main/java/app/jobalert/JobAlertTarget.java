/*
 * Three-value enum, with an entries list built once from values().
 */
package app.jobalert;

public enum JobAlertTarget {
    OPEN_JOB,
    ACCEPT_DECLINE,
    OPEN_MY_JOBS;

    private static final kotlin.enums.EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
