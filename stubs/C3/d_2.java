// Stand-in for Firebase's @UiThread executor qualifier (not served).
package C3;

public @interface d_2 {
}
