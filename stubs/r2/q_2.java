// Stand-in for WorkManager's WorkSpec.WorkInfoPojo in obfuscated form r2.q_2 (not served under this name): only the members this code calls.
package r2;

import java.util.List;

public class q_2 {
    public q_2(String id, Object state, Object output, long initialDelay, long intervalDuration, long flexDuration, j2.e_2 constraints,
            int runAttemptCount, Object backoffPolicy, long backoffDelayDuration, long lastEnqueueTime, int periodCount, int generation,
            long nextScheduleTimeOverride, int stopReason, List<String> tags, List<String> progress) {}
}
