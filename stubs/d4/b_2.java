// Stand-in for Firebase's Provider (not served): only the members this code calls.
package d4;

public interface b_2 {
    Object get();
}
