// Stand-in for an obfuscated kotlinx.coroutines select clause r6.c_2 (not served under this name): only the members this code calls.
package r6;

public class c_2 {
    public final Object context;
    public final j source;
    public final x6.e_2 instance;

    public c_2(Object context, j source, x6.e_2 instance) {
        this.context = context;
        this.source = source;
        this.instance = instance;
    }
}
