// Stand-in for the library class the code names TrackingSync (not in the tree under any name): only the member this code calls.
package app.tracking;

public class TrackingSync {
    public Object syncPoints(Object session, java.util.List<?> points, SyncState state) {
        return null;
    }
}
