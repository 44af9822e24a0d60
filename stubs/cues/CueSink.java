// Stand-in for media3's cue output Consumer<CuesWithTiming> (not served): only the members this code calls.
package cues;

import subtitle.TimedCues;

public interface CueSink {
    void consume(TimedCues cues);
}
