// Stand-in for an obfuscated ArrayMap x.e_2 (not served under this name): only the members this code calls.
package x;

import java.util.HashMap;

public class e_2<K, V> extends HashMap<K, V> {
    public e_2(int capacity) {}
}
