// Stand-in for Firebase's events Event (not served): only the type this code names.
package entries;

public class EntryMarker {}
