// Stand-in for a library broadcast callback (not served): only the members this code calls.
package events;

public interface BroadcastTarget {
    void onBroadcast();
}
