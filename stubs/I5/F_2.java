// Stand-in for mobile_scanner's pending analyze-image reply holder I5.F_2 (not served): only the members this code calls.
package I5;

import io.flutter.plugin.common.MethodChannel;

public class F_2 {
    public MethodChannel.Result q;
}
