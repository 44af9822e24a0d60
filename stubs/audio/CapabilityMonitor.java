// Stand-in for media3's AudioCapabilitiesReceiver (not served): only the members this code calls.
package audio;

public class CapabilityMonitor {
    public Object attributes;
    public Object device;

    public void onCapabilitiesChanged(Capabilities capabilities) {
    }
}
