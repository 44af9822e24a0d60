// Stand-in for connectivity_plus's network type mapping (not served): only the members this code calls.
package network;

import android.net.NetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Names each transport the capabilities report, in fixed order; null or no match yields only
 * "none".
 */
public class NetworkTypes {
    public static List<String> describe(NetworkCapabilities capabilities) {
        List<String> types = new ArrayList<>();
        if (capabilities != null) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) types.add("wifi");
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) types.add("ethernet");
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) types.add("vpn");
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) types.add("mobile");
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) types.add("bluetooth");
        }
        if (types.isEmpty()) types.add("none");
        return types;
    }
}
