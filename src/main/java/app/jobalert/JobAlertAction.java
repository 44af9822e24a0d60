/*
 * Enumerates alert actions, each paired with a fixed lowercase wire string returned by getWire.
 * Companion holds a shared JobAlertLookupKt instance.
 */
package app.jobalert;

public enum JobAlertAction {
    OPEN("open"),
    ACCEPT("accept"),
    DECLINE("decline"),
    MY_JOBS("my_jobs"),
    NOT_NOW("not_now");

    private static final kotlin.enums.EnumEntries<JobAlertAction> entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static final JobAlertLookupKt Companion = new JobAlertLookupKt();
    /**
     * Set once per constant in the constructor; for example, MY_JOBS carries "my_jobs".
     */
    private final String wire;

    JobAlertAction(String str) {
        this.wire = str;
    }

    public static kotlin.enums.EnumEntries<JobAlertAction> getEntries() {
        return entries;
    }

    public final String getWire() {
        return this.wire;
    }
}
