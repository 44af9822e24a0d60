// Stand-in for datatransport's EventInternal (not served): only the type this code names.
package app.transport.context;

public class EventPayload {}
