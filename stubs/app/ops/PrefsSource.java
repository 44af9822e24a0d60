// Stand-in for the library source that DriverLambda refreshes (not served): only the members this code calls.
package app.ops;

public interface PrefsSource {
    void refresh();
}
