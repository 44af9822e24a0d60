/*
 * Enum of four states, with an entries list built once from values().
 */
package app.jobalert;

public enum AlertSoundState {
    RANG,
    QUIET,
    PLAIN,
    ALREADY;

    private static final kotlin.enums.EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
