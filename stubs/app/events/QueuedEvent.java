// Stand-in for media3's ListenerSet queued-event runnable (not served): only the members this code calls.
package app.events;

public class QueuedEvent implements Runnable {
    public QueuedEvent(java.util.concurrent.CopyOnWriteArraySet<?> listeners, int eventFlag, int kind, o0.i_2 event) {
    }

    @Override
    public void run() {
    }
}
