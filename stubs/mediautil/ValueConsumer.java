// Stand-in for media3's Consumer (not served): only the members this code calls.
package mediautil;

public interface ValueConsumer {
    void accept(Object value);
}
