// Stand-in for a CameraX LifecycleCameraProviderImpl captured value (not served): only the members this code calls.
package adapters;

public class ProviderImplState {
}
