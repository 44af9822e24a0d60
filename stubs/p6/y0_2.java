// Stand-in for an obfuscated kotlinx.coroutines job type p6.y0_2 (not served under this name): only the members this code calls.
package p6;

public class y0_2 {
    public void g(Object cause) {}
}
