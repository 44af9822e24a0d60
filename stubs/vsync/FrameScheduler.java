// Stand-in for the library frame scheduler (not served): only the members this code calls.
package vsync;

public class FrameScheduler {
    public static class FrameQueue {
        public void drain() {}
    }

    public FrameQueue frameQueue;
}
