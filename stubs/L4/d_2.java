// Stand-in for an obfuscated plugin class L4.d_2 (not served): only the members this code calls.
package L4;

public class d_2 {
    public static class Delegate {
        public void b(N4.d_2 target) {}
    }

    public Delegate f;
}
