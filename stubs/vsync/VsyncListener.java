// Stand-in for the library vsync listener (not served): only the members this code calls.
package vsync;

import android.view.Choreographer;

public class VsyncListener implements Choreographer.VsyncCallback {
    public Choreographer choreographer;

    public void onVsync(Choreographer.FrameData data) {}
}
