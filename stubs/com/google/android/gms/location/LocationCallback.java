// Stand-in for Play services' LocationCallback (not served): only the members this code calls.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
