// Stand-in for Firebase's Deferred.DeferredHandler (not served): only the members this code calls.
package d4;

public interface a_2 {
    void c(b_2 handle);
}
