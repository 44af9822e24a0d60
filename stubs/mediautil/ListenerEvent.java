// Stand-in for media3's ListenerSet.Event (not served): only the members this code calls.
package mediautil;

public interface ListenerEvent {
    void invoke(Object listener);
}
