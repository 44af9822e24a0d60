package app.jobalert;

/**
 * Declaration order fixes each constant's ordinal, so reordering changes them.
 */
public enum AlertSoundState {
    RANG,
    QUIET,
    PLAIN,
    ALREADY;

    private static final W5.a_2 entries = android.support.v4.media.session.b_2.t(values());
}
