// Stand-in for media3's SeekTimestampConverter (not served): only the members this code calls.
package extractor;

public interface TimestampConverter {
    long toTargetTime(long timeUs);
}
