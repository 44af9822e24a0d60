/*
 * Holds listeners and delivers queued events to them in order on one thread, draining the queue
 * with a loop that stays flat when events are sent from inside a listener. Fields are typed Object
 * and Serializable so a separate data constructor can reuse the same slots for strings, a number,
 * flags, a map and a JSON object. The listener methods cast these slots and need an instance built
 * by the listener constructors. sendEvent is queueEvent followed by flushEvents. release flags the
 * set and empties it, after which addListener ignores new listeners.
 */
package app.jobalert;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Map;
import app.callbacks.HandlerCallback;
import app.events.QueuedEvent;

import androidx.core.util.Preconditions;

import o0.i_2;
import o0.j;
import o0.k_2;
import o0.w;
import o0.x_2;
import o0.y_2;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

public final class ListenerSet {
    public final Object applicationThread;
    public final Object callback;
    public boolean checkThreadEnabled;
    public final Object handler;
    public final Object lock;
    public final Serializable listeners;
    public boolean released;
    public final Serializable flushQueue;
    public final Serializable pendingEvents;

    /**
     * Data shape: arguments land in the shared slots by position, for example str5 in listeners,
     * alertData in pendingEvents and the JSON object in lock, and str3 is not kept. Listener
     * methods on such an instance fail their casts with ClassCastException.
     */
    public ListenerSet(String str, String str2, String str3, Integer num, String str4, boolean z, boolean z2, String str5, Map alertData, JSONObject jSONObject) {
        this.applicationThread = str;
        this.handler = str2;
        this.flushQueue = num;
        this.callback = str4;
        this.released = z;
        this.checkThreadEnabled = z2;
        this.listeners = str5;
        this.pendingEvents = (java.io.Serializable) alertData;
        this.lock = jSONObject;
    }

    /**
     * Thread-only shape: with no looper the handler stays null, and thread checks are on, so every
     * listener method must run on the given thread.
     */
    public ListenerSet(Thread thread) {
        this(new CopyOnWriteArraySet(), null, thread, null, null, true);
    }

    public ListenerSet(CopyOnWriteArraySet copyOnWriteArraySet, Looper looper, Thread thread, w descriptorStore, j prefsSource, boolean z) {
        this.applicationThread = thread;
        this.listeners = copyOnWriteArraySet;
        this.callback = prefsSource;
        this.lock = new Object();
        this.flushQueue = new ArrayDeque();
        this.pendingEvents = new ArrayDeque();
        // A handler is built only when looper, descriptorStore and prefsSource are all non-null,
        // with a HandlerCallback bound to this set; otherwise it stays null.
        this.handler = (looper == null || descriptorStore == null || prefsSource == null) ? null : descriptorStore.a(looper, new HandlerCallback(this, 1));
        this.checkThreadEnabled = z;
    }

    public final void addListener(Object obj) {
        // A null listener throws NullPointerException here, before the lock is taken.
        obj.getClass();
        synchronized (this.lock) {
            // Checked under the same lock that release uses to set the flag, so no listener can
            // slip in after release has set it.
            if (this.released) {
                return;
            }
            ((CopyOnWriteArraySet) this.listeners).add(new k_2(obj));
        }
    }

    public final void flushEvents() {
        y_2 serviceCallback = (y_2) this.handler;
        ArrayDeque arrayDeque = (ArrayDeque) this.flushQueue;
        verifyThread();
        ArrayDeque arrayDeque2 = (ArrayDeque) this.pendingEvents;
        if (arrayDeque2.isEmpty()) {
            return;
        }
        // A front-of-queue message with what 1 is sent only when prefsSource is set and none is
        // already pending, so at most one such message waits.
        if (((j) this.callback) != null) {
            serviceCallback.getClass();
            Handler handler = serviceCallback.a;
            if (!handler.hasMessages(1)) {
                x_2 uploadBlockResultB = y_2.b();
                Message messageObtainMessage = handler.obtainMessage(1);
                uploadBlockResultB.a = messageObtainMessage;
                messageObtainMessage.getClass();
                handler.sendMessageAtFrontOfQueue(messageObtainMessage);
                uploadBlockResultB.a();
            }
        }
        // Only the outermost call drains the queue; nested calls just append.
        boolean zIsEmpty = arrayDeque.isEmpty();
        // Pending events move across in order and pending is cleared, so a nested call only sees
        // events queued after this point.
        arrayDeque.addAll(arrayDeque2);
        arrayDeque2.clear();
        if (zIsEmpty) {
            // The running event stays at the head until it returns, so a nested flushEvents finds
            // the queue non-empty and only appends. For example, if event A sends event B, B runs
            // after A finishes, not inside it.
            while (!arrayDeque.isEmpty()) {
                ((Runnable) arrayDeque.peekFirst()).run();
                arrayDeque.removeFirst();
            }
        }
    }

    public final void queueEvent(int i, i_2 jobInfo) {
        verifyThread();
        // Listeners are copied at queue time, so changes to the set before the flush do not change
        // who receives this event.
        CopyOnWriteArraySet copyOnWriteArraySet = new CopyOnWriteArraySet((CopyOnWriteArraySet) this.listeners);
        ((ArrayDeque) this.pendingEvents).add(new QueuedEvent(copyOnWriteArraySet, i, 3, jobInfo));
    }

    public final void release() {
        verifyThread();
        synchronized (this.lock) {
            // Set under the lock so a concurrent addListener cannot add once release has begun.
            this.released = true;
        }
        Iterator it = ((CopyOnWriteArraySet) this.listeners).iterator();
        while (it.hasNext()) {
            // Each holder is flagged before the set is cleared; a holder whose c flag is set has c
            // cleared and its a and b.c() passed to prefsSource.e, so that happens once per
            // holder.
            k_2 listenerHolder = (k_2) it.next();
            j prefsSource = (j) this.callback;
            listenerHolder.d = true;
            if (prefsSource != null && listenerHolder.c) {
                listenerHolder.c = false;
                prefsSource.e(listenerHolder.a, listenerHolder.b.c());
            }
        }
        ((CopyOnWriteArraySet) this.listeners).clear();
    }

    public final void sendEvent(int i, i_2 jobInfo) {
        queueEvent(i, jobInfo);
        // When called from inside a running listener, the new event runs after the current one
        // rather than nested within it.
        flushEvents();
    }

    public final void verifyThread() {
        // With checks on, a call from any thread other than the one given at construction throws
        // IllegalStateException.
        if (this.checkThreadEnabled) {
            Preconditions.checkState(Thread.currentThread() == ((Thread) this.applicationThread));
        }
    }
}
