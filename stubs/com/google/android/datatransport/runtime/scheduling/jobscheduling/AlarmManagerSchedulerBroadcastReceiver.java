// Stand-in for datatransport's AlarmManagerSchedulerBroadcastReceiver (not served): only the members this code calls.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public class AlarmManagerSchedulerBroadcastReceiver {
    public static int a;
}
