// Stand-in for Firebase's Component and Component.Builder (not served): only the members this code calls.
package components;

public class ComponentDef {
    public static Builder builder(Class<?> type) {
        return new Builder();
    }

    public static class Builder {
        public int type;
        public Object factory;

        public Builder add(ComponentDependency dependency) {
            return this;
        }

        public ComponentDef build() {
            return new ComponentDef();
        }
    }
}
