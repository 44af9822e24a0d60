// Stand-in for a media3 class (not served): only the members this code calls.
package n1;

public class a_2 {
    public Object b;
    public Object c;
}
