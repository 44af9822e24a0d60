/*
 * Runnable that closes a JobAlertActivity, choosing by mode. Mode 0 is the timeout, which spares
 * an activity that is resumed, and any other mode finishes it unconditionally.
 */
package app.jobalert;

import com.pelnetec.pelnetec_mobile.jobalert.JobAlertActivity;

public final class FinishActivityRunnable implements Runnable {
    public final int mode;
    public final JobAlertActivity activity;

    public FinishActivityRunnable(JobAlertActivity jobAlertActivity, int i) {
        this.mode = i;
        this.activity = jobAlertActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.mode;
        JobAlertActivity jobAlertActivity = this.activity;
        switch (i) {
            case 0:
                // Timeout: close the alert unless it is currently resumed.
                if (!jobAlertActivity.isResumed) {
                    jobAlertActivity.finish();
                    break;
                }
                break;
            // Every mode other than 0 ignores the resumed flag.
            default:
                jobAlertActivity.finish();
                break;
        }
    }
}
