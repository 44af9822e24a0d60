// Stand-in for Room's RoomSQLiteQuery as bound to an androidx.sqlite 2.5 statement (not served): only the members this code calls.
package app.ops;

public class SuccessCallback {
    public int argCount;
    public int[] bindingTypes;
    public long[] longBindings;
    public double[] doubleBindings;
    public String[] stringBindings;
    public byte[][] blobBindings;
}
