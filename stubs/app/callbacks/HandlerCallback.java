// Stand-in for media3's ListenerSet handleMessage callback (not served): only the members this code calls.
package app.callbacks;

public class HandlerCallback implements android.os.Handler.Callback {
    public HandlerCallback(Object owner, int kind) {
    }

    @Override
    public boolean handleMessage(android.os.Message message) {
        return false;
    }
}
