// Stand-in for media3's ListenerSet.IterationFinishedEvent (not served): only the members this code calls.
package o0;

public interface j {
    void e(Object listener, Object flags);
}
