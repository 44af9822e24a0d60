// Stand-in for a Firebase component container with get(Qualified) (not served): only the members this code calls.
package P3;

public class c_2 {
    public Object d(D3.u type) {
        return null;
    }
}
