// Stand-in for CameraX's DeferrableSurfaces surface-list timeout task (not served): only the type this code names.
package completion;

public class SurfaceListCompleter {}
