// Stand-in for media3's analytics first-frame event lambda (not served): only the members this code calls.
package callbacks;

public class CallbackWrapper {
    public CallbackWrapper(Object eventTime, Object output, long renderTimeMs) {
    }
}
