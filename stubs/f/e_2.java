// Stand-in for an R8-outlined toString step f.e_2 (not served): starts a builder with the prefix, the value and the next label.
package f;

public final class e_2 {
    public static StringBuilder f(String prefix, long value, String label) {
        return new StringBuilder(prefix).append(value).append(label);
    }
}
