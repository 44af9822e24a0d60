// Stand-in for Crashlytics' UserMetadata.SerializeableKeysMap (not served): only the members this code calls.
package keys;

public class PendingKeysMap {
    public Object queuedWrite;
    public Object pendingKeys;
    public Object metadata;
    public boolean isInternal;
}
