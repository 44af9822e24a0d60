// Stand-in for Crashlytics' CrashlyticsReportWithSessionId (not served): only the members this code calls.
package J3;

public class b_2 {
    public String b;
    public java.io.File c;
}
