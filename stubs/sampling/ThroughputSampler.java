// Stand-in for a CameraX futures callback object (not served): only the type this code names.
package sampling;

public class ThroughputSampler {}
