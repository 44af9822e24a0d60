// Stand-in for Firebase's LibraryVersionComponent.VersionExtractor (not served): only the members this code calls.
package extractors;

public interface VersionExtractor {
}
