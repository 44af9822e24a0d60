// Stand-in for Crashlytics' CrashlyticsController (not served): only the members this code calls; h.d is its UserMetadata.
package J3;

public class s {
    public Core h;

    public static class Core {
        public UserMetadata d;
    }

    public static class UserMetadata {
        public Object p;
        public Object l;
    }
}
