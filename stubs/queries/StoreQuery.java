// Stand-in for datatransport's SQLiteEventStore query lambdas (not served): only the members this code calls.
package queries;

public class StoreQuery {
    public StoreQuery(int kind) {
    }
}
