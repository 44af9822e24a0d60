// Stand-in for the library static that StartupTaskRunnable case 0 calls (its origin is not named in the code): only the member this code calls.
package app.jobalert;

public final class StoreFault {
    public static void handle() {}
}
