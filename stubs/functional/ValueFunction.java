// Stand-in for the arch Function interface under a word-package name (not served): only the members this code calls.
package functional;

public interface ValueFunction {
    Object transform(Object input);
}
