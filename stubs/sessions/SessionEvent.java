// Stand-in for firebase-sessions' SessionEvent (not served): only the members this code calls.
package sessions;

public class SessionEvent {
    public enum EventType { SESSION_START }

    public EventType eventType;
}
