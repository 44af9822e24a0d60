// Stand-in for Firebase's @Blocking executor qualifier (not served).
package C3;

public @interface a_2 {
}
