// Stand-in for datatransport's TransportBackend (not served): only the members this code calls.
package app.transport.backendimpl;

import app.transport.context.EventPayload;

public interface TransportBackend {
    EventPayload prepare(EventPayload event);
}
