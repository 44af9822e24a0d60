// Stand-in for an obfuscated no-argument function type (not served): only the members this code calls.
package d6;

public interface a_2 {
    Object invoke();
}
