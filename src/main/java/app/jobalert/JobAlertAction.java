package app.jobalert;

/**
 * Each constant carries a lowercase string returned by getWire(); that string differs from the
 * constant's name.
 */
public enum JobAlertAction {
    OPEN("open"),
    ACCEPT("accept"),
    DECLINE("decline"),
    MY_JOBS("my_jobs"),
    NOT_NOW("not_now");

    private static final W5.a_2 entries = android.support.v4.media.session.b_2.t(values());

    public static final JobAlertLookupKt Companion = new JobAlertLookupKt();
    private final String wire;

    JobAlertAction(String str) {
        this.wire = str;
    }

    public static W5.a_2 getEntries() {
        return entries;
    }

    public final String getWire() {
        return this.wire;
    }
}
