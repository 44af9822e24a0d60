// Stand-in for an obfuscated task class H6.q_2 (not in the tree under any name): only the members this code calls; it answers true.
package H6;

import kotlin.jvm.functions.Function0;

public final class q_2 implements Function0<Object> {
    public final int kind;
    public final Object target;
    public final Object owner;

    public q_2(int kind, Object target, Object owner) {
        this.kind = kind;
        this.target = target;
        this.owner = owner;
    }

    @Override
    public Object invoke() {
        return Boolean.TRUE;
    }
}
