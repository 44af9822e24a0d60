// Stand-in for Crashlytics' CrashlyticsWorkers (not served): only the members this code calls.
package K3;

public class d_2 {
    public Worker b;

    public static class Worker {
        public void a(Runnable task) {
        }
    }
}
