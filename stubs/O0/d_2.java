// Stand-in for media3's VideoRendererEventListener.EventDispatcher (not served): only the members this code calls.
package O0;

public class d_2 {
    public Listener h;

    public interface Listener {
        void onVideoSizeChanged(l0.f0 videoSize);
    }
}
