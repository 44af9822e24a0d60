// Stand-in for datatransport's TransportContext under this name (not served): only the members this code calls.
package app.transport.context;

public class TransportContext {
    public String backendName;
}
