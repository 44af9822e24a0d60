// Stand-in for an obfuscated kotlinx.coroutines cancellation handler m6.g_2 (not served under this name): only the members this code calls.
package m6;

public interface g_2 {
    void invoke(Throwable cause);
}
