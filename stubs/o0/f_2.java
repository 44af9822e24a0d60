// Stand-in for media3's Consumer (not served): only the members this code calls.
package o0;

public interface f_2 {
    void accept(Object value);
}
