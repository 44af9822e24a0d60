// Stand-in for Guava's Function as bundled with media3 (not served): only the members this code calls.
package f3;

public interface e_2 {
    Object apply(Object value);
}
