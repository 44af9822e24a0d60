// Stand-in for Firebase's CustomThreadFactory (not served): only the members this code calls.
package E3;

public class a_2 {
    public int c;
    public android.os.StrictMode.ThreadPolicy d;
}
