/*
 * Releases a resource handed to finalize by testing its runtime type against a fixed series of
 * checks, so the first matching branch decides the release call. The object keeps no state, so the
 * single shared INSTANCE can serve any number of calls from any caller.
 */
package androidx.camera.camera2.pipe.media;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * A {@link Finalizer} that will close {@link AutoCloseable} instances, shutdown {@link
 * ExecutorService}s, and recycle {@link TypedArray} objects.
 */
public final class ClosingFinalizer implements Finalizer<AutoCloseable> {
    public static final ClosingFinalizer INSTANCE = new ClosingFinalizer();

    @Override
    public void finalize(AutoCloseable closeable) {
        // A null resource is ignored, which makes finalize(null) a no-op.
        if (closeable == null) return;

        if (closeable instanceof AutoCloseable) {
            try {
                closeable.close();
            } catch (Exception e) {
                // Any exception from close() leaves unwrapped, checked ones included, through
                // rethrow.
                throw rethrow(e);
            }
        } else if (closeable instanceof ExecutorService) {
            ExecutorService executor = (ExecutorService) closeable;
            if (executor == ForkJoinPool.commonPool()) return;
            if (executor.isTerminated()) return;

            executor.shutdown();
            boolean interrupted = false;
            boolean terminated = false;
            // Waits in one-day slices until the executor terminates; the first interrupt escalates
            // to shutdownNow, and later interrupts only repeat the wait.
            while (!terminated) {
                try {
                    terminated = executor.awaitTermination(1, TimeUnit.DAYS);
                } catch (InterruptedException e) {
                    if (!interrupted) {
                        executor.shutdownNow();
                        interrupted = true;
                    }
                }
            }
            // The swallowed interrupt is restored so the caller's thread still sees it after the
            // wait.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        } else if (closeable instanceof TypedArray) {
            TypedArray typedArray = (TypedArray) closeable;
            typedArray.recycle();
        } else if (closeable instanceof MediaMetadataRetriever) {
            MediaMetadataRetriever mmr = (MediaMetadataRetriever) closeable;
            try { mmr.release(); } catch (java.io.IOException e) { throw rethrow(e); }
        } else  if (closeable instanceof MediaDrm) {
            MediaDrm md = (MediaDrm) closeable;
            md.release();
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Private, so INSTANCE is the only instance reachable from outside the class.
     */
    private ClosingFinalizer() {}

    // Rethrows the given exception unchanged, even if it is checked.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so callers can write throw rethrow(e) and satisfy
        // the compiler; the method itself never returns normally.
        throw (T) thrown;
    }
}
