// Stand-in for Firebase's @Lightweight executor qualifier (not served).
package C3;

public @interface c_2 {
}
