// Stand-in for media3's VideoRendererEventListener.EventDispatcher as reached by the first-frame event (not served): only the members this code calls.
package capture;

public class CaptureTask {
    public Holder holder;

    public static class Holder {
        public Session session;
    }

    public static class Session {
        public Collector stateHolder;
        public Object currentOutput;
        public Listeners listeners;
    }

    public static class Collector {
        public Object nextToken() {
            return null;
        }

        public void dispatch(Object eventTime, int eventFlag, Object event) {
        }
    }

    public static class Listeners {
        public void send(int eventFlag, Object event) {
        }
    }
}
