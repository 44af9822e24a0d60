/*
 * Holds one eagerly created instance in a static final field.
 */
package app.tracking;

public final class SharedInstance {

    public static final SharedInstance INSTANCE = new SharedInstance();
}
