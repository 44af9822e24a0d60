// Stand-in for an obfuscated kotlinx.coroutines send channel r6.x_2 (not served under this name): only the members this code calls.
package r6;

public interface x_2 {
    Object k(Object element);
}
