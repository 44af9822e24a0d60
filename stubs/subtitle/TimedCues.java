// Stand-in for media3's CuesWithTiming (not served): only the members this code calls.
package subtitle;

import java.util.List;

public class TimedCues {
    public long startTimeUs;
    public long durationUs;
    public long endTimeUs;
    public List<?> cues;
}
