// Stand-in for Firebase's Dependency (not served): only the members this code calls.
package components;

public class ComponentDependency {
    public static ComponentDependency of(Class<?> type) {
        return new ComponentDependency();
    }
}
