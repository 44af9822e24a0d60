// Stand-in for Firebase's LibraryVersionComponent.fromContext factory lambda (not served): only the members this code calls.
package callbacks;

public class IndexedCallback {
    public IndexedCallback(int kind, Object name, Object extractor) {
    }
}
