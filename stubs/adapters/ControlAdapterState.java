// Stand-in for a CameraX camera2 CameraControlAdapter captured value (not served): only the members this code calls.
package adapters;

public class ControlAdapterState {
}
