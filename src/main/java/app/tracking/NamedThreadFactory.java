/*
 * Builds threads whose name, and for some kinds daemon status, depend on the kind given at
 * construction. Each pool or worker passes its own kind, so its threads carry a fixed,
 * recognisable name.
 */
package app.tracking;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int i) {
        this.kind = i;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        // Kinds 1 to 4 are marked daemon, so they never keep the JVM alive. Kind 0 and any other
        // value keep the daemon status inherited from the creating thread.
        switch (this.kind) {
            case 0: return new Thread(runnable, "kf-tracking-coordinator");
            case 1:
                Thread thread = new Thread(runnable, "tracking-http-expiry");
                thread.setDaemon(true);
                return thread;
            case 2:
                thread = new Thread(runnable, "tracking-policy");
                thread.setDaemon(true);
                return thread;
            case 3:
                thread = new Thread(runnable, "kf-wake-deadline");
                thread.setDaemon(true);
                return thread;
            case 4:
                thread = new Thread(runnable, "kf-wake-receiver");
                thread.setDaemon(true);
                return thread;
            default: return new Thread(runnable, "ExoPlayer:AudioTrackReleaseThread");
        }
    }
}
