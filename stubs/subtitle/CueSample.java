// Stand-in for media3's subtitle sample (time and encoded cues; not served): only the members this code calls.
package subtitle;

public class CueSample {
    public CueSample(long timeUs, byte[] data) {
    }
}
