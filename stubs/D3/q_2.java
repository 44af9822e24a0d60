// Stand-in for Firebase components' Lazy (not served): only the members this code calls.
package D3;

public class q_2 {
    public Object get() {
        return null;
    }
}
