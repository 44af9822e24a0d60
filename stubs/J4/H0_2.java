// Stand-in for an obfuscated permit J4.H0_2 released after a guarded action (not served): only the members this code calls.
package J4;

public interface H0_2 {
    void a();
}
