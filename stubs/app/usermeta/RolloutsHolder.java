// Stand-in for Crashlytics' UserMetadata under this second name (not served): only the members this code calls.
package app.usermeta;

public class RolloutsHolder {
    public Object store;
    public Object userIdRef;
}
