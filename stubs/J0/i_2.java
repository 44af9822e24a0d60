// Stand-in for a media3 class (not served): only the members this code calls.
package J0;

public class i_2 {
    public Object j;
}
