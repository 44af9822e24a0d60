// Stand-in for media3's SubtitleExtractor (not served): only the members this code calls.
package subtitle;

import java.util.ArrayList;
import java.util.List;

public class CueExtractor {
    public final List<CueSample> samples = new ArrayList<>();
    public long seekTimeUs;

    public void writeSample(CueSample sample) {
    }
}
