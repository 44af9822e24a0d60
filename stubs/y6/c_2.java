// Stand-in for an obfuscated kotlinx.coroutines mutex y6.c_2 (not served under this name): only the members this code calls.
package y6;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class c_2 {
    public volatile Object owner;

    public static final AtomicReferenceFieldUpdater<c_2, Object> q =
            AtomicReferenceFieldUpdater.newUpdater(c_2.class, Object.class, "owner");

    public void g(Object owner) {
        q.compareAndSet(this, owner, null);
    }
}
