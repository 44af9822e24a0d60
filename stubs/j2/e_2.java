// Stand-in for WorkManager's Constraints in obfuscated form j2.e_2 (not served under this name): only the members this code calls.
package j2;

public class e_2 {
    public e_2(Object networkRequest, Object networkType, boolean requiresCharging, boolean requiresDeviceIdle, boolean requiresBatteryNotLow,
            boolean requiresStorageNotLow, long contentTriggerUpdateDelay, long contentTriggerMaxDelay, Object contentUriTriggers) {}
}
