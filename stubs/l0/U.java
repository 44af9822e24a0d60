// Stand-in for a media3 common class (not served): only the members this code calls.
package l0;

public class U {
    public Object c;
}
