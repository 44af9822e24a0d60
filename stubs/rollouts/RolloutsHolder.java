// Stand-in for Crashlytics' UserMetadata (not served): only the members this code calls.
package rollouts;

public class RolloutsHolder {
    public Object pendingUserId;
    public Object writer;
    public Object type;
}
