// Stand-in for datatransport's Uploader (not served): only the members this code calls.
package bridge;

public class EventUploader {
    public Object eventStore;
}
