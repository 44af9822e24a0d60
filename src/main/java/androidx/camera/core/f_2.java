/*
 * Carries the arguments of a deferred CameraX call (context, executor, attempt number, completer
 * and start time) so it can run later on whatever thread executes this Runnable. The two
 * constructors take the same values in different parameter orders, and the overload used fixes the
 * kind: the first sets 0 and leads to CameraX.e, the second sets 1 and leads to CameraX.f.
 */
package androidx.camera.core;

import android.content.Context;

import java.util.concurrent.Executor;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

public final class f_2 implements Runnable {
    // Selects which of the calls below is made.
    public final int j;
    public final CameraX k;
    public final Context l;
    public final Executor m;
    public final Completer o;
    public final long p;
    public final int n;

    public f_2(CameraX cameraX, Executor executor, long startTime, int attempt, Context context, Completer completer) {
        this.j = 0;
        this.k = cameraX;
        this.m = executor;
        this.p = startTime;
        this.n = attempt;
        this.l = context;
        this.o = completer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.j) {
            case 0:
                CameraX.e(this.k, this.l, this.m, this.n, this.o, this.p);
                return;
            // Only reached with kind 1, since the constructors set no other value; the locals just
            // pass the same fields along.
            default:
                CameraX cameraX = this.k;
                Completer completer = this.o;
                long startTime = this.p;
                CameraX.f(cameraX, this.l, this.m, this.n, completer, startTime);
                return;
        }
    }

    public f_2(CameraX cameraX, Context context, Executor executor, int attempt, Completer completer, long startTime) {
        this.j = 1;
        this.k = cameraX;
        this.l = context;
        this.m = executor;
        this.n = attempt;
        this.o = completer;
        this.p = startTime;
    }
}
