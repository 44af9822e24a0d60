// Stand-in for media3's FlacStreamMetadata (not served): only the members this code calls.
package extractor;

public class StreamMetadata {
    public int sampleRate;
    public long totalSamples;
}
