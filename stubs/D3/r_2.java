// Stand-in for Firebase components' LazySet (not served): only the members this code calls.
package D3;

public class r_2 {
    public java.util.Set<d4.b_2> a;
    public java.util.Set<Object> b;
}
