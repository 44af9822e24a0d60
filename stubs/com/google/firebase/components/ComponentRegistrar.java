// Stand-in for Firebase's ComponentRegistrar (not served): only the members this code calls.
package com.google.firebase.components;

public interface ComponentRegistrar {
    java.util.List<?> getComponents();
}
