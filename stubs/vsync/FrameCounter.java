// Stand-in for the library pending-frame counter (not served): only the members this code calls.
package vsync;

public class FrameCounter {
    public int pendingFrames;
}
