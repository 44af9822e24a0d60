// Stand-in for Firebase's DelegatingScheduledFuture (not served): only the members this code calls.
package E3;

public class i_2 {
    public boolean i(Object value) {
        return false;
    }

    public boolean j(Throwable error) {
        return false;
    }
}
