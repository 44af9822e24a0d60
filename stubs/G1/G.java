// Stand-in for an obfuscated release guard (not served): only the members this code calls.
package G1;

public interface G {
    void a();
}
