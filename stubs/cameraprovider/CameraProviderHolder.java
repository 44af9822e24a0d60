// Stand-in for a CameraX lifecycle camera provider captured value (not served): only the members this code calls.
package cameraprovider;

public class CameraProviderHolder {
}
