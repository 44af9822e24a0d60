// Stand-in for DataStore's Preferences.Key (not served): only the members this code calls.
package preferences;

public class PreferenceKey {
    public PreferenceKey(String name) {
    }
}
