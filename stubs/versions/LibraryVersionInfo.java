// Stand-in for Firebase's LibraryVersion (not served): only the members this code calls.
package versions;

public class LibraryVersionInfo {
    public LibraryVersionInfo(String name, String version) {
    }
}
