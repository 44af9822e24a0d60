// Stand-in for datatransport's TransportScheduleCallback (not served): only the members this code calls.
package app.transport.callback;

public interface ResultCallback {
    void complete(Exception error);
}
