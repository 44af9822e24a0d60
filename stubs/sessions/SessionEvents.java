// Stand-in for firebase-sessions' SessionEvents and its encoder (not served): only the members this code calls.
package sessions;

public final class SessionEvents {
    public static final SessionEvents SESSION_EVENT_ENCODER = new SessionEvents();

    public String encode(Object value) {
        return "";
    }
}
