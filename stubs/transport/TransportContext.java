// Stand-in for datatransport's TransportContext (not served): only the members this code calls.
package transport;

public class TransportContext {
}
