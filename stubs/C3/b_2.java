// Stand-in for Firebase's @Background executor qualifier (not served).
package C3;

public @interface b_2 {
}
