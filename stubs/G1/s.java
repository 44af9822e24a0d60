// Stand-in for an obfuscated Room statement binder G1.s (not served): only the members this code calls.
package G1;

public interface s {
    Object invoke(Object statement);
}
